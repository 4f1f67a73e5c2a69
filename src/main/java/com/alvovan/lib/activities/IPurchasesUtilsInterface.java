/*
 * Declares the buying calls a host activity provides. Stickers and private uploads each have a
 * call taking a SKU and a call with no SKU. Premium games have two calls taking a game ID, one of
 * them also taking an invitation page. The last two calls register and unregister event listening.
 */
package com.alvovan.lib.activities;

import com.alvovan.lib.dialogs.PremiumGameInvitationWebPageInterface;

/**
 * Purchase entry points that fragments and dialogs reach through their host activity.
 */
public interface IPurchasesUtilsInterface {
    void purchaseSticker(String sku);

    void purchasePrivateUploadSubscription(String sku);

    void initiatePremiumGameSubscription(String gameID);

    void initiateSmartPlayPremiumGameSubscription(String gameID, PremiumGameInvitationWebPageInterface invitationPage);

    void initiatePremiumStickerPurchase(String stickerID);

    void initiatePrivateUploadPurchase();

    void unregisterPurchasesEventListener();

    void registerEventBus();
}
