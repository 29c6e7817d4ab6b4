/*
 * Shows a PopupMenu anchored to a view, with its items supplied afresh by a
 * QuickActionMenuListener on each showing. showQuickActionMenu clears the item list, lets the
 * listener refill it through add, and copies each item's id and title into the popup. A click goes
 * back to the listener with the matching QuickActionItem and the QuickActionMenuInfo given at
 * construction.
 */
package norravio.android.markdown.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import norravio.android.sdk.util.Preconditions;

public final class QuickActionMenu {
    public static final int NONE = -1;

    private static final int SHOW_MORE_MENU_ITEM_ID = NONE;
    private static final int SHOW_MAX_ITEMS_FIRST = 4;

    private QuickActionMenuListener quickActionMenuListener_;
    private Context context_;
    private QuickActionMenuInfo info_;

    private List<QuickActionItem> quickActionItems_ = new ArrayList<>();

    public QuickActionMenu(Context context, QuickActionMenuListener quickActionMenuListener, QuickActionMenuInfo menuInfo) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(quickActionMenuListener);
        Preconditions.checkNotNull(menuInfo);

        context_ = context;
        quickActionMenuListener_ = quickActionMenuListener;
        // The same info object is passed to both listener callbacks on every showing.
        info_ = menuInfo;
    }

    /**
     * Resolves the string resource id through context_ before adding the item.
     */
    public void add(int groupId, int itemId, int title, int iconRes) {
        add(groupId, itemId, context_.getString(title), iconRes);
    }

    /**
     * Items keep insertion order and duplicate ids are kept, in which case a click resolves to the
     * first item with that id.
     */
    public void add(int groupId, int itemId, CharSequence title, int iconRes) {
        QuickActionItem quickActionItem = new QuickActionItem(itemId, title, iconRes);
        quickActionItems_.add(quickActionItem);
    }

    public void showQuickActionMenu(View anchor) {

        // The listener adds items through add before the popup is built, so each showing starts
        // from an empty list.
        quickActionItems_.clear();
        quickActionMenuListener_.onCreateQuickActionMenu(this, info_);

        PopupMenu popupMenu = new PopupMenu(context_, anchor);
        Menu menu = popupMenu.getMenu();
        for (QuickActionItem quickActionItem : quickActionItems_) {
            // Every item goes into group 0 with order 0, added in list order.
            menu.add(0, quickActionItem.getItemId(), 0, quickActionItem.getTitle());
        }


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {


            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Clicks are matched by item id against the list built for this showing, and an id
                // with no match returns false, leaving the click unhandled.
                for (final QuickActionItem quickActionItem : quickActionItems_) {


                    if (item.getItemId() == quickActionItem.getItemId()) {
                        return quickActionMenuListener_.onQuickActionItemSelected(quickActionItem, info_);
                    }

                }

                return false;
            }
        });

        popupMenu.show();

    }

    public interface QuickActionMenuListener {
        boolean onQuickActionItemSelected(QuickActionItem item, final QuickActionMenuInfo info);

        void onCreateQuickActionMenu(QuickActionMenu menu, final QuickActionMenuInfo info);
    }

    public static class QuickActionMenuInfo {
        /**
         * This class only stores position and passes it back to the listener.
         */
        public int position;

        public QuickActionMenuInfo(int position) {
            this.position = position;
        }
    }

    public static class QuickActionItem {
        private final CharSequence title_;
        private final int iconRes_;
        private final int itemId_;

        QuickActionItem(int itemId, CharSequence title, int iconRes) {
            title_ = title;
            iconRes_ = iconRes;
            itemId_ = itemId;
        }

        public CharSequence getTitle() {
            return title_;
        }

        public int getIcon() {
            return iconRes_;
        }

        public int getItemId() {
            return itemId_;
        }

    }

}
