/*
 * Hosts the discover section in a child container that first shows DiscoverListFragment. The
 * list's callbacks replace it with category, see-all or search fragments pushed on the child back
 * stack, and goBack pops them one at a time. The age and language popover is opened through the
 * CallAgeLangDialog lambda handed to the list; its callback posts a ShouldToReloadEvent on the
 * EventBus and then tells the host activity through AgeLangListener. The activity must implement
 * AgeLangListener, and show, hide and setBlurred act on views that exist only after onCreateView.
 */
package it.alvovan.market.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.server.entities.Category;

import de.greenrobot.event.EventBus;

import it.alvovan.market.R;
import it.alvovan.market.entities.GameCollection;
import it.alvovan.market.entities.ShouldToReloadEvent;
import it.alvovan.market.others.GeneralAgeLanguagePopover;
import it.alvovan.market.utils.SwitchEnvEasterEgg;

import java.util.List;

public class DiscoverBaseFragment extends MarketCompatFragment {

    private View view;
    private ViewGroup container;
    private DiscoverListFragment listFragment;
    private GeneralAgeLanguagePopover popover;
    private View blurred;
    private AgeLangListener mCallback;
    /**
     * Set in onAttach and cleared in onDetach; goBack checks it first because
     * getChildFragmentManager throws when the fragment has no host.
     */
    private boolean isAttached = false;

    public interface AgeLangListener {
        void onDiscoverUpdated();
    }

    public static DiscoverBaseFragment getInstance() {
        DiscoverBaseFragment fragment = new DiscoverBaseFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_base, container, false);
        this.container = view.findViewById(R.id.frame);
        blurred = view.findViewById(R.id.blur_view);
        popover = new GeneralAgeLanguagePopover(getContext());
        // The mapper handles list actions by swapping what the child container shows, and the
        // second argument routes popover requests to createDialog.
        listFragment = DiscoverListFragment.getInstance(new DiscoverListMapper() {
            @Override
            public void onCategorySelected(List<Category> categoryList, int index) {
                // A null list is ignored; otherwise index picks the category shown first.
                if (categoryList == null) return;
                getChildFragmentManager().beginTransaction().replace(DiscoverBaseFragment.this.container.getId(), DiscoverCategoryFragment.getInstance(categoryList, index)).addToBackStack(DiscoverCategoryFragment.TAG).commit();
            }

            @Override
            public void onSeeAllClicked(GameCollection category) {
                getChildFragmentManager().beginTransaction().replace(DiscoverBaseFragment.this.container.getId(), DiscoverSeeAllFragment.getInstance(category.title, category.url)).addToBackStack(DiscoverSeeAllFragment.TAG).commit();
            }

            @Override
            public void performSearch(String query) {
                // In a debug build, a query starting with "switchenv " (trailing space included)
                // goes to the environment switch instead of search. A null query would throw here.
                if (query.startsWith("switchenv ") && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    SwitchEnvEasterEgg.switchDevEnvironment(query, getActivity());
                } else {
                    getChildFragmentManager().beginTransaction().replace(DiscoverBaseFragment.this.container.getId(), DiscoverSearchFragment.getInstance(query, false)).addToBackStack(DiscoverSeeAllFragment.TAG).commit();
                }
            }

            @Override
            public void openSearch() {
                getChildFragmentManager().beginTransaction().replace(DiscoverBaseFragment.this.container.getId(), DiscoverSearchFragment.getInstance("", true, true)).addToBackStack(DiscoverSeeAllFragment.TAG).commit();
            }
        }, (popoverParent, anchorView) -> createDialog(popoverParent, anchorView));
        // Not added to the back stack, so the list stays as the base that goBack returns to and
        // never pops.
        getChildFragmentManager().beginTransaction().replace(this.container.getId(), listFragment).commit();
        return view;
    }

    public interface CallAgeLangDialog {
        void createDialog(ViewGroup parent, View anchor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
        try {
            // Fails at attach time, so createDialog can later call mCallback without a check; the
            // rethrown exception names the context.
            mCallback = (AgeLangListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement listener");
        }
    }

    @Override
    public void onDetach() {
        isAttached = false;
        super.onDetach();
    }

    public void show() {
        // Does nothing until onCreateView has set view.
        if (this.view != null) {
            this.view.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (this.view != null) {
            this.view.setVisibility(View.GONE);
        }
    }

    /**
     * Opens search results for a query coming from outside the list, pushed on the back stack like
     * performSearch but without the debug-build check.
     */
    public void searchRequest(String query) {
        getChildFragmentManager().beginTransaction().replace(DiscoverBaseFragment.this.container.getId(), DiscoverSearchFragment.getInstance(query, false)).addToBackStack(DiscoverSeeAllFragment.TAG).commit();
    }

    private void createDialog(ViewGroup parent, View anchorView) {
        // The callback passed to the popover first makes every ShouldToReloadEvent subscriber
        // reload, then notifies the host activity.
        popover.safeShowPopover(parent, anchorView, () -> {
            reload();
            mCallback.onDiscoverUpdated();
        });
    }

    public void reload() {
        // Reaches every registered subscriber, such as an open DiscoverCategoryFragment, which
        // reloads now or when it next resumes.
        EventBus.getDefault().post(new ShouldToReloadEvent());
    }

    /**
     * handle back navigation
     *
     * @return whether the back navigation was handled
     */
    public boolean goBack() {
        // Returns false when detached or when only the base list is showing, leaving the back
        // press to the caller; otherwise it pops one pushed fragment.
        if (!isAttached) return false;
        FragmentManager manager = getChildFragmentManager();
        if (manager == null) return false;
        if (manager.getBackStackEntryCount() == 0) return false;
        manager.popBackStack();
        return true;
    }

    public void setBlurred(final boolean visible) {
        // Requires onCreateView to have run; blurred is null before that.
        blurred.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View getBlurredView() {
        // Returns the root inflated layout, not the blur_view overlay that setBlurred toggles.
        return view;
    }

    public interface DiscoverListMapper {
        void onCategorySelected(List<Category> categoryList, int index);

        void onSeeAllClicked(GameCollection category);

        void performSearch(String query);

        void openSearch();
    }
}
