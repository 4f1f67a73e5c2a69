package com.alvovan.lib.purchase.events;

import com.alvovan.lib.newdrawing.shapes.drawers.TooltipDrawer;

/**
 * Event carrying a text input's hint tooltip for the play view to show.
 */
public class ShowTextInputToolTip
{
    private TooltipDrawer mTooltipDrawer;

    public ShowTextInputToolTip(TooltipDrawer tooltipDrawer)
    {
        mTooltipDrawer = tooltipDrawer;
    }

    public TooltipDrawer getTooltipDrawer()
    {
        return mTooltipDrawer;
    }
}
