/*
 * Binds the title-bar views of a MainFragmentActivity and routes taps on them. create sets the
 * activity before bindViews, because binding looks up views through it. A single shared listener
 * tells the tapped view apart by reference and calls into the activity: the drawer, the wallet or
 * data dialogs, the referral page, a popup menu or back. The show and hide methods switch the bar
 * between its normal rows, an edit mode, and a back or menu button. The layout reference is a
 * static field, so it points at the bar bound most recently.
 */
package com.cynevex.coupon.utils;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.cynevex.coupon.MainFragmentActivity;
import com.cynevex.coupon.R;
import com.cynevex.coupon.RechargePayoutDialog;
import com.cynevex.coupon.ReferralPage;

public class TitleBarController {

    private ImageView menuIcon;
    private TableRow walletRow;
    private TableRow dataRow;
    private TableRow referralRow;
    private ImageView subMenuIcon;
    private ImageView editIcon;
    private ImageView backIcon;
    /**
     * Static and rebound by every create, so it refers to the latest activity's title layout.
     */
    public static RelativeLayout titleLayout;

    private MainFragmentActivity activity;

    /**
     * The popup is anchored to the tapped view. The value from activity.handleMenuItem is returned
     * as whether the item click was handled.
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return activity.handleMenuItem(menuItem);
            }
        });
        popup.show();
    }

    public static TitleBarController create(MainFragmentActivity activity) {
        TitleBarController titleBar = new TitleBarController();
        titleBar.activity = activity;
        titleBar.bindViews();
        return titleBar;
    }

    /**
     * If a layout lacks one of these IDs, the view is null and the setOnClickListener call for it
     * throws. editIcon gets no listener here; it receives one only through setEditClickListener.
     */
    private void bindViews() {
        titleLayout = (RelativeLayout) activity.findViewById(R.id.llTitle);
        menuIcon = (ImageView) activity.findViewById(R.id.menuIV);
        walletRow = (TableRow) activity.findViewById(R.id.walletTR);
        dataRow = (TableRow) activity.findViewById(R.id.dataTR);
        referralRow = (TableRow) activity.findViewById(R.id.referralTR);
        subMenuIcon = (ImageView) activity.findViewById(R.id.subMenuIV);
        editIcon = (ImageView) activity.findViewById(R.id.editIV);
        backIcon = (ImageView) activity.findViewById(R.id.backIV);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view is matched by reference against the bound fields.
                if (v == menuIcon)
                    activity.menuFragment.toggleDrawer();
                else if (v == walletRow) {
                    // The dialog is created once and kept on the activity, so later taps reuse it.
                    if (activity.rechargePayoutDialog == null)
                        activity.rechargePayoutDialog = new RechargePayoutDialog();
                    // With enough balance, the recharge dialog opens; otherwise the wallet dialog
                    // opens with false. The data row below passes true instead.
                    if (activity.hasEnoughBalance())
                        activity.rechargePayoutDialog.showRechargeDialog(activity, null);
                    else
                        activity.rechargePayoutDialog.showWalletDialog(activity, false);
                } else if (v == dataRow) {
                    if (activity.rechargePayoutDialog == null)
                        activity.rechargePayoutDialog = new RechargePayoutDialog();
                    if (activity.isDataBalanceFull())
                        activity.rechargePayoutDialog.showDataPlans(activity);
                    else
                        activity.rechargePayoutDialog.showWalletDialog(activity, true);
                } else if (v == referralRow) {
                    activity.showFragment(new ReferralPage(), true);
                } else if (v == subMenuIcon) {
                    showPopupMenu(v);
                } else if (v == backIcon)
                    activity.onBackPressed();
            }
        };
        menuIcon.setOnClickListener(listener);
        walletRow.setOnClickListener(listener);
        dataRow.setOnClickListener(listener);
        referralRow.setOnClickListener(listener);
        subMenuIcon.setOnClickListener(listener);
        backIcon.setOnClickListener(listener);
        // The back button starts hidden, and the menu icon shows until showBackButton is called.
        backIcon.setVisibility(View.GONE);
    }

    /**
     * Switches to edit mode. The back and menu icons are left as they are.
     */
    public void showEditMenu() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        editIcon.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
    }

    public void setEditClickListener(View.OnClickListener clickListener) {
        editIcon.setOnClickListener(clickListener);
    }

    /**
     * Also hides the popup-menu icon, unlike showEditMenu.
     */
    public void hideAllRows() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        subMenuIcon.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
    }

    /**
     * Restores the normal mode: every row and the popup icon are visible, and the edit icon is
     * hidden.
     */
    public void showRows() {
        walletRow.setVisibility(View.VISIBLE);
        dataRow.setVisibility(View.VISIBLE);
        referralRow.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
        editIcon.setVisibility(View.GONE);
    }

    /**
     * Back and menu are kept mutually exclusive by this method and by showMenuButton.
     */
    public void showBackButton() {
        backIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        backIcon.setVisibility(View.GONE);
        menuIcon.setVisibility(View.VISIBLE);
    }
}
