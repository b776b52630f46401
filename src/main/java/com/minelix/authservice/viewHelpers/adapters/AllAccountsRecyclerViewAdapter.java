/*
 * Backs the main account list: it turns a flat list of account rows and label header rows into
 * RecyclerView items, shows each account's current code and countdown, and gives every account row
 * swipe actions and a label picker. The list on screen (filteredArrayList) is the caller's own
 * list object, and a private master copy (allAccountArrayList) is what the Filter searches and
 * what drag moves keep in step. Whether a label's rows are collapsed is read from and saved to
 * StaticListHelper on every bind and every header tap, so it survives rebinding and filtering.
 * updateCodes is the UiRefresher callback: it walks every account holder ever created to move
 * progress rings, refresh codes and fade codes to red. Drag, edit, widget and label changes are
 * passed to the AllAccountsCallbackInterface rather than applied here.
 */
package com.minelix.authservice.viewHelpers.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.Utils.UiRefresher;
import com.minelix.authservice.controllers.Extension.UpdateFirebaseHelper;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.helpers.AccountToIconMapper;
import com.minelix.authservice.helpers.AnimationHelper;
import com.minelix.authservice.helpers.BitmapHelper;
import com.minelix.authservice.helpers.ClipboardHelper;
import com.minelix.authservice.helpers.ColorHelper;
import com.minelix.authservice.helpers.ItemTouchHelperAdapter;
import com.minelix.authservice.helpers.SharedPrefsHelper;
import com.minelix.authservice.helpers.StaticListHelper;
import com.minelix.authservice.helpers.StringHelper;
import com.minelix.authservice.helpers.TOTPHelper;
import com.minelix.authservice.models.AllAccounts;
import com.minelix.authservice.models.CollapsedHeader;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.models.TotpData.AccountIconType;
import com.minelix.authservice.viewHelpers.helper.SelectLabelDialogHelper;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.flexbox.FlexboxLayout;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class AllAccountsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter, UiRefresher.UiRefresherInterface, SelectLabelDialogHelper.SelectLabelInterface, Filterable {

    /**
     * TotpData entries matched by key in isWidgetActive; the selected flag of the first match
     * decides which widget icon the right swipe shows.
     */
    private ArrayList<TotpData> staticList;
    /**
     * Gets every account holder onCreateViewHolder makes and nothing removes them, so updateCodes
     * has to skip holders that are not bound to a position.
     */
    private List<AllAccountsViewHolder> holderList;
    /**
     * Master copy that the filter searches and onItemMove reorders; it is never cleared, so an
     * empty query can bring back every row.
     */
    private ArrayList<AllAccounts> allAccountArrayList;
    /**
     * Same object as the list passed to the constructor, so publishResults and onItemMove change
     * the caller's list in place.
     */
    private ArrayList<AllAccounts> filteredArrayList;
    private Context context;
    private UiRefresher uiRefresher;

    private ClipboardHelper clipboardHelper;

    private boolean purchaseFlag;
    private boolean tapToReveal;

    /**
     * Theme text color from colorAppText; codes return to it when a period restarts and while rows
     * are being reordered.
     */
    private int defaultCodeColor;
    private AllAccountsCallbackInterface allAccountsCallbackInterface;

    private SharedPrefsHelper sharedPrefsHelper;

    /**
     * True while drag reorder mode is on; binds then show drag handles, hide progress rings and
     * the push action, and swipes and long-press peeks are blocked.
     */
    private boolean reorderIconVisibility;
    /**
     * Adapter position of the row whose label picker is open, or -1 when no pick is pending.
     */
    private int swipeIndex = -1;

    /**
     * Placeholder text shown instead of the code when tap to reveal is on; updateCodes also
     * compares against it to tell whether a code is currently showing.
     */
    private String hiddenText = "––– –––";


    /**
     * The context is cast to Activity to resolve the theme color, so a non-Activity context throws
     * ClassCastException here.
     */
    public AllAccountsRecyclerViewAdapter(Context context, ArrayList<AllAccounts> allAccountArrayList, ArrayList<TotpData> staticList, Boolean purchaseFlag, Boolean tapToReveal, final AllAccountsCallbackInterface callback) {

        this.context = context;
        this.filteredArrayList = allAccountArrayList;
        this.purchaseFlag = purchaseFlag;
        this.allAccountsCallbackInterface = callback;
        clipboardHelper = new ClipboardHelper();
        sharedPrefsHelper = new SharedPrefsHelper();
        defaultCodeColor = ColorHelper.getColorById((Activity) context, R.attr.colorAppText);
        this.staticList = staticList;
        this.tapToReveal = tapToReveal;

        // Copy taken before any filtering, so the master list keeps every row even after the
        // on-screen list is narrowed.
        this.allAccountArrayList = new ArrayList<>(allAccountArrayList);
        this.uiRefresher = new UiRefresher(this);
        this.holderList = new ArrayList<>();

    }

    /**
     * The view holder class to reuse the ui widgets for the accounts.
     */
    public class AllAccountsViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView accountIconImageView;
        private FlexboxLayout flexBoxLayout;
        private TextView totpCodeTextView;
        private TextView ownerNameTextView;
        private TextView issuerTextView;
        private ImageView dragHandle;
        private CircularProgressBar circularProgressBar;
        private TextView nameInitialTextView;
        private RelativeLayout relativeLayout;
        private ImageView pushToChrome;
        private SwipeLayout swipeLayout;
        private ImageView swipeActionFavToggle;
        private LinearLayout swipeActionManage, swipeActionWidget;
        private ImageView widgetSwipeActionImage;
        private LinearLayout leftSwipeOptions;
        private View labelColor;
        private TextView accountHeaderTextView;
        private boolean tapToReveal;
        private SwipeLayout.SwipeListener swipeListener;

        /**
         * tapToReveal is copied into each holder when it is created; the adapter's value is only
         * set in the constructor, so all holders agree.
         */
        AllAccountsViewHolder(View itemView, boolean tapToReveal) {
            super(itemView);
            accountIconImageView = itemView.findViewById(R.id.account_icon_image_view);
            flexBoxLayout = itemView.findViewById(R.id.code_account_wrapper);
            totpCodeTextView = itemView.findViewById(R.id.recycler_view_item_totp_code_text_view);
            ownerNameTextView = itemView.findViewById(R.id.recycler_view_item_owner_name_text_view);
            issuerTextView = itemView.findViewById(R.id.recycler_view_item_issuer_text_view);
            dragHandle = itemView.findViewById(R.id.totp_codes_list_item_drag_handle);
            circularProgressBar = itemView.findViewById(R.id.totp_codes_list_item_timer_CircularProgress_2);
            nameInitialTextView = itemView.findViewById(R.id.account_icon_text_initial);
            relativeLayout = itemView.findViewById(R.id.root_relative_layout_recycler);
            pushToChrome = itemView.findViewById(R.id.totp_codes_list_item_push_to_browser_image);
            swipeLayout = itemView.findViewById(R.id.main_recycler_view_root_layout);
            swipeActionFavToggle = itemView.findViewById(R.id.swipe_action_fav_toggle);
            swipeActionManage = itemView.findViewById(R.id.main_account_swipe_action_manage);
            swipeActionWidget = itemView.findViewById(R.id.main_account_swipe_action_widget);
            widgetSwipeActionImage = itemView.findViewById(R.id.widget_swipe_action_image);
            leftSwipeOptions = itemView.findViewById(R.id.left_swipe_options);
            labelColor = itemView.findViewById(R.id.totp_label_color);
            accountHeaderTextView = itemView.findViewById(R.id.recycler_view_item_account_header_text_view);
            this.tapToReveal = tapToReveal;
        }

        private boolean isTapToRevealEnabled() {
            return tapToReveal;
        }


    }

   /**
    * Holds the views of one label header row: its title, the clickable area, and the two arrow
    * images that show whether the label is collapsed or expanded.
    */
   public class HeaderViewHolder extends RecyclerView.ViewHolder {


        private LinearLayout labelParent;
        private TextView mainLabelText;
        private ImageView collapsedImage;
        private ImageView expandImage;

        HeaderViewHolder(View itemView) {
            super(itemView);
            labelParent = itemView.findViewById(R.id.label_parent);
            mainLabelText = itemView.findViewById(R.id.header_text);
            collapsedImage = itemView.findViewById(R.id.header_image_collapsed);
            expandImage = itemView.findViewById(R.id.header_image_expended);
        }

    }

    /**
     * Only view types 0 and 1 are inflated; account holders are also registered in holderList so
     * the timer can reach them.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 0: account item, 1: label header
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_account_recyclerview_item, parent, false);

            AllAccountsViewHolder holder = new AllAccountsViewHolder(view, tapToReveal);

            holderList.add(holder);

            return holder;
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_recyclerview_header, parent, false);

            return new HeaderViewHolder(view);
        }

        return null;
    }

    /**
     * The row's own view type drives which holder onCreateViewHolder builds, 0 for an account and
     * 1 for a header.
     */
    @Override
    public int getItemViewType(int position) {

        return filteredArrayList.get(position).getViewType();
    }

    /**
     * Both branches read the collapsed map fresh, so collapsing a label via collapseViews and
     * notifyDataSetChanged changes every row on the next pass.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        collapsedHeaderHashMap = StaticListHelper.getCollapsedStatus(context);

        if (filteredArrayList.get(position).getViewType() == 0) {

            AllAccountsViewHolder accountListViewHolder = (AllAccountsViewHolder) holder;

            // The key is the account's label lower-cased, the same form collapseViews stores, so a
            // header "Work" and an account label "work" share one entry.
            CollapsedHeader collapsedHeader = collapsedHeaderHashMap.get(filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData().getAccountHeaderLabel().toLowerCase());

            if (collapsedHeader != null && !collapsedHeader.isVisible()) {
                accountListViewHolder.itemView.setVisibility(View.GONE);
                // A collapsed row is set to GONE and given 0 by 0 layout params so it takes no
                // space; the else branch has to restore both because holders are recycled.
                accountListViewHolder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            } else {

                accountListViewHolder.itemView.setVisibility(View.VISIBLE);
                accountListViewHolder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                TotpData totpData = filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData();

                String name = totpData.getName();
                String issuer = totpData.getIssuer();
                String iconLabel = totpData.getIconLabel();
                String iconPath = totpData.getIconPath();
                String fileName = totpData.getFileName();
                AccountIconType accountIconType = totpData.GetAccountIconType();
                AccountToIconMapper accountToIconMapper = new AccountToIconMapper(context);

                accountListViewHolder.accountHeaderTextView.setText(totpData.getAccountHeaderLabel().toLowerCase());

                // Icon state from the previous bind is cleared before the try, so a recycled
                // holder does not keep an old icon if a step below throws.
                accountListViewHolder.accountIconImageView.setBackgroundResource(0);
                accountListViewHolder.accountIconImageView.setImageDrawable(null);

                // The progress ring's maximum is the account's period in seconds, matching the
                // elapsed value updateCodes feeds it.
                accountListViewHolder.circularProgressBar.setProgressMax(totpData.getPeriod().longValue());

                TOTPHelper totpHelper = new TOTPHelper(totpData);

                try {

                    accountListViewHolder.accountIconImageView.setBackgroundResource(accountIconType == AccountIconType.TEXT ? R.drawable.circular_placeholder : 0);

                    // Non-custom icons: TEXT gets no image, ICONSET looks up a drawable by
                    // iconLabel, any other type looks one up by issuer; CUSTOM leaves the image
                    // empty and uses the stored bitmap as background below.
                    if (accountIconType != AccountIconType.CUSTOM) {

                        accountListViewHolder.accountIconImageView.setImageDrawable(
                                accountIconType == AccountIconType.TEXT ? null : accountToIconMapper.getDrawableFromAccountName(accountIconType == AccountIconType.ICONSET ? iconLabel : issuer));
                    }

                    // An empty issuer has no initial to show.
                    accountListViewHolder.nameInitialTextView.setText(StringHelper.initial(issuer));

                    accountListViewHolder.nameInitialTextView.setVisibility(accountIconType == AccountIconType.TEXT ? View.VISIBLE : View.INVISIBLE);

                    accountListViewHolder.accountIconImageView.setBackground(accountIconType == AccountIconType.CUSTOM ? new BitmapDrawable(context.getResources(), BitmapHelper.retrieveLocalBitmap(iconPath, fileName)) : null);

                    // A label missing from labelHash takes the "other" label's color.
                    String labelColorCode = BaseActivity.labelHash.get(totpData.getAccountHeaderLabel());
                    int labelColorValue = labelColorCode != null ? Color.parseColor(labelColorCode) : ContextCompat.getColor(context, R.color.labelOtherColor);
                    accountListViewHolder.leftSwipeOptions.setBackgroundColor(labelColorValue);
                    accountListViewHolder.labelColor.setBackgroundColor(labelColorValue);

                    // The push action appears only when both the purchase flag and the
                    // EXTENSION_SWITCH preference are true; it sends this account's data through
                    // UpdateFirebaseHelper.
                    if (purchaseFlag && (Boolean) sharedPrefsHelper.getSharedPrefs(context, "EXTENSION_SWITCH", false)) {

                        accountListViewHolder.pushToChrome.setVisibility(View.VISIBLE);

                        accountListViewHolder.pushToChrome.setOnClickListener(v -> {

                            new UpdateFirebaseHelper(context).pushToChrome(totpData, true, true, 0);

                        });
                    }

                    // With tap to reveal on, the bind shows only the placeholder; a tap calls
                    // copyToClipboard, which computes and shows the real code.
                    if (accountListViewHolder.isTapToRevealEnabled())
                        accountListViewHolder.totpCodeTextView.setText(hiddenText);
                    else
                        accountListViewHolder.totpCodeTextView.setText(totpHelper.computeTotpCode());

                    accountListViewHolder.ownerNameTextView.setText(name);
                    accountListViewHolder.issuerTextView.setText(issuer);

                    // Reorder mode resets the code to the default color, hides the ring and push
                    // action, and turns on the drag handle; leaving it brings the ring back and
                    // re-enables the push action.
                    if (reorderIconVisibility) {

                        accountListViewHolder.dragHandle.setVisibility(View.VISIBLE);

                        accountListViewHolder.pushToChrome.setEnabled(false);

                        accountListViewHolder.totpCodeTextView.setTextColor(defaultCodeColor);

                        accountListViewHolder.circularProgressBar.setVisibility(View.INVISIBLE);

                        accountListViewHolder.pushToChrome.setVisibility(View.GONE);

                        accountListViewHolder.flexBoxLayout.setOnLongClickListener(v -> false);

                    } else {

                        accountListViewHolder.dragHandle.setVisibility(View.GONE);

                        accountListViewHolder.pushToChrome.setEnabled(true);

                        accountListViewHolder.circularProgressBar.setVisibility(View.VISIBLE);

                    }

                } catch (Exception e) {

                    // Any failure in the icon, color or code steps, such as a malformed color
                    // string in labelHash, is only logged; the swipe and click wiring below still
                    // runs.
                    e.printStackTrace();
                }

                // Runs on every bind, so the swipe setup must tolerate a holder that was set up
                // before.
                manageSwipe(accountListViewHolder);

                accountListViewHolder.relativeLayout.setOnClickListener(v -> copyToClipboard(accountListViewHolder, totpData));

                // Touching the handle starts the drag through the callback; returning false leaves
                // the touch event unconsumed for other handlers.
                accountListViewHolder.dragHandle.setOnTouchListener((v, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        allAccountsCallbackInterface.onItemDrag(accountListViewHolder);
                    }
                    return false;
                });

                // This listener replaces the one set in the reorder branch above, so it checks
                // reorder mode itself.
                accountListViewHolder.flexBoxLayout.setOnLongClickListener(v -> {
                    // No peek while reordering.
                    if (reorderIconVisibility)
                        return false;
                    accountListViewHolder.swipeLayout.open(SwipeLayout.DragEdge.Left);
                    // Peek sequence: left options open now, right options open 600 ms later, and
                    // the row closes 600 ms after that, about 1.2 seconds in all.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        accountListViewHolder.swipeLayout.open(SwipeLayout.DragEdge.Right);
                        handler.postDelayed(() -> accountListViewHolder.swipeLayout.close(), 600);
                    }, 600);

                    // Returning true consumes the long press so the click listener below does not
                    // also copy the code.
                    return true;
                });

                accountListViewHolder.flexBoxLayout.setOnClickListener(v -> copyToClipboard(accountListViewHolder, totpData));
            }
        }

        // Header rows keep the bound position; their title is shown in title case, and the map key
        // is the raw header text lower-cased.
        if (filteredArrayList.get(position).getViewType() == 1) {

            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.mainLabelText.setText(StringHelper.toTitleCase(filteredArrayList.get(position).getHeaderText()));

            CollapsedHeader collapsedHeader = collapsedHeaderHashMap.get(filteredArrayList.get(position).getHeaderText().toLowerCase());

            if (collapsedHeader != null && !collapsedHeader.isVisible()) {
                headerViewHolder.expandImage.setVisibility(View.GONE);
                headerViewHolder.collapsedImage.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.expandImage.setVisibility(View.VISIBLE);
                headerViewHolder.collapsedImage.setVisibility(View.GONE);
            }

            // The arrow is flipped first for instant feedback; collapseViews then saves the new
            // state and rebinds everything, and the rebind sets the arrows from the saved map.
            headerViewHolder.labelParent.setOnClickListener(v -> {
                manageVisibility(headerViewHolder);
                // The label is read back from the title-cased view text and lower-cased, so it
                // must lower-case to the same string as the accounts' labels.
                collapseViews(headerViewHolder.mainLabelText.getText().toString().toLowerCase());
            });
        }
    }


    /**
     * Computes a fresh code rather than copying what is on screen, which also reveals the code
     * when tap to reveal hid it until the next updateCodes tick below 70 percent.
     */
    private void copyToClipboard(AllAccountsViewHolder accountListViewHolder, TotpData totpData) {

        // With 6 seconds or fewer left the code is turned red at once, flagging that the copied
        // code is about to expire.
        if (TOTPHelper.getSecondsLeft() <= 6) {
            accountListViewHolder.totpCodeTextView.setTextColor(Color.RED);
        }

        TOTPHelper totpHelper = new TOTPHelper(totpData);

        accountListViewHolder.totpCodeTextView.setText(totpHelper.computeTotpCode());

        // The copied text is read back from the view just set, so it is exactly the code the user
        // now sees.
        clipboardHelper.copyToClipboard(context, accountListViewHolder.totpCodeTextView.getText().toString(), 0);

    }

    /**
     * Shared collapsed-state map keyed by lower-cased label; it is reloaded from StaticListHelper
     * at the start of every bind and every collapse.
     */
    private HashMap<String, CollapsedHeader> collapsedHeaderHashMap;

    /**
     * Example: label "work" with no saved entry and a first matching account whose visible flag is
     * true stores visible=false, so the rebind hides every "work" account; the next tap finds the
     * entry and stores true. If no account has the label, the map is saved unchanged.
     */
    private void collapseViews(final String label) {

        collapsedHeaderHashMap = StaticListHelper.getCollapsedStatus(context);

        for (AllAccounts allAccounts : filteredArrayList) {

            if (allAccounts.getTotpData() != null && allAccounts.getTotpData().getAccountHeaderLabel().toLowerCase().equals(label.toLowerCase())) {

                // If an entry already exists for the label, its visibility is flipped once and the
                // loop stops. Otherwise the first matching account writes the inverse of its own
                // visible flag, flips that flag, and the loop stops too.
                if (collapsedHeaderHashMap.get(label) != null) {
                    collapsedHeaderHashMap.put(label, new CollapsedHeader(label, !Objects.requireNonNull(collapsedHeaderHashMap.get(label)).isVisible()));
                    break;
                }

                collapsedHeaderHashMap.put(label, new CollapsedHeader(label, !allAccounts.isVisible()));
                allAccounts.setVisible(!allAccounts.isVisible());
                break;
            }
        }

        // Saved before the rebind, because onBindViewHolder reads the state back from
        // StaticListHelper, not from this field.
        StaticListHelper.setCollapsedStatus(collapsedHeaderHashMap, context);

        notifyDataSetChanged();
    }

    /**
     * Only swaps and animates the two arrow images; it changes no saved state.
     */
    private void manageVisibility(HeaderViewHolder headerViewHolder) {
        if (headerViewHolder.expandImage.getVisibility() == View.VISIBLE) {
            headerViewHolder.expandImage.setVisibility(View.GONE);
            headerViewHolder.collapsedImage.setVisibility(View.VISIBLE);
            headerViewHolder.collapsedImage.startAnimation(AnimationHelper.getSlideUpAnimation(context));
        } else {
            headerViewHolder.expandImage.setVisibility(View.VISIBLE);
            headerViewHolder.expandImage.startAnimation(AnimationHelper.getFadeIn(context));
            headerViewHolder.collapsedImage.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter is the dialog's listener, so the chosen label comes back through
     * selectLabelItem, which reads the position stored here.
     */
    private void openLabelPicker(AllAccountsViewHolder accountListViewHolder) {
        final SelectLabelDialogHelper customDialog = new SelectLabelDialogHelper(context, BaseActivity.labelHash, this);
        if (!customDialog.isVisible()) {
            customDialog.showDialog();
            swipeIndex = accountListViewHolder.getAdapterPosition();
        }
    }

    /**
     * Wires the swipe layout, the edit, widget and label actions, and the listener that slides the
     * row content when the right options open.
     */
    private void manageSwipe(final AllAccountsViewHolder accountListViewHolder) {
        accountListViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Left edge holds the label options and right edge holds the edit and widget actions.
        accountListViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, accountListViewHolder.swipeLayout.findViewById(R.id.left_swipe_options));
        accountListViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, accountListViewHolder.swipeLayout.findViewById(R.id.right_swipe_options));

        accountListViewHolder.swipeLayout.getSurfaceView().setOnClickListener(view -> {
        });


        // Closes the swipe and then sends the row's data, position, icon view and widget flag to
        // the callback; the position is read when tapped, so it reflects moves made since the
        // bind.
        accountListViewHolder.swipeActionManage.setOnClickListener(v -> {
            accountListViewHolder.swipeLayout.close();
            allAccountsCallbackInterface.editTotpItem(filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData(), accountListViewHolder.getAdapterPosition(), accountListViewHolder.accountIconImageView, filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData().isWidgetActive());
        });

        // The callback receives the account's data; whether it adds or removes the widget is left
        // to the callback, the icon only hinting which from isWidgetActive.
        accountListViewHolder.swipeActionWidget.setOnClickListener(v -> {
            allAccountsCallbackInterface.addToWidget(filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData());
            accountListViewHolder.swipeLayout.close();
        });

        accountListViewHolder.swipeActionFavToggle.setOnClickListener(v -> openLabelPicker(accountListViewHolder));

        accountListViewHolder.leftSwipeOptions.setOnClickListener(v -> openLabelPicker(accountListViewHolder));

        // Screen density used to turn 30 dp into pixels in onOpen.
        final float scale = context.getResources().getDisplayMetrics().density;

        // A rebound holder drops the listener its previous bind added.
        accountListViewHolder.swipeLayout.removeSwipeListener(accountListViewHolder.swipeListener);
        // One listener per holder, kept in the holder so the next bind can find and remove it.
        accountListViewHolder.swipeListener = new SwipeLayout.SwipeListener() {

            @Override
            public void onStartOpen(SwipeLayout layout) {
                // In reorder mode a swipe is closed as soon as it starts opening.
                if (reorderIconVisibility)
                    accountListViewHolder.swipeLayout.close();
                // The widget icon is chosen when the right side starts opening, from the account's
                // selected flag in staticList.
                if (layout.getDragEdge().equals(SwipeLayout.DragEdge.Right)) {
                    if (isWidgetActive(filteredArrayList.get(accountListViewHolder.getAdapterPosition()).getTotpData()))
                        accountListViewHolder.widgetSwipeActionImage.setImageResource(R.drawable.ic_widget_remove);
                    else
                        accountListViewHolder.widgetSwipeActionImage.setImageResource(R.drawable.ic_widget_add);
                }
            }


            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
            }

            @Override
            public void onStartClose(final SwipeLayout layout) {

                // Undoes the shift that onOpen applies, returning the content to its resting place
                // as the row closes.
                accountListViewHolder.relativeLayout.animate().translationX(0f).translationY(0f);
            }

            @Override
            public void onClose(final SwipeLayout layout) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {

                // Example: at density 2.0, 30 * 2.0 + 0.5 = 60.5, cast to 60 px; with a 96 px wide
                // icon the content slides 156 px over 600 ms.
                if (layout.getDragEdge().equals(SwipeLayout.DragEdge.Right)) {
                    // shift by 30dp plus the icon width
                    accountListViewHolder.relativeLayout.animate().setDuration(600).translationXBy((int) (30 * scale + 0.5f) + accountListViewHolder.accountIconImageView.getWidth()).start();
                }
            }
        };
        accountListViewHolder.swipeLayout.addSwipeListener(accountListViewHolder.swipeListener);

    }

    /**
     * Linear search by key; an account with no match in staticList counts as not on a widget.
     */
    private boolean isWidgetActive(TotpData totpData) {
        for (int i = 0; i < staticList.size(); i++) {
            if (staticList.get(i).getKey().equals(totpData.getKey())) {
                return staticList.get(i).getSelected();
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return filteredArrayList.size();
    }

    /**
     * Turning reorder mode on stops the refresher so codes and rings stay still while dragging;
     * turning it off starts it again.
     */
    public void reorderListItemVisibility(boolean visibility) {
        this.reorderIconVisibility = visibility;
        manageRefresher(!visibility);
    }

    @Override
    public void onItemSwipe(int position) {
    }


    /**
     * Example: both lists [A, B, C] and moving 2 to 1 takes C, finds B at master index 1, and
     * gives [A, C, B] in both; moving 0 to 1 likewise gives [B, A, C].
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {

        // Read before any removal, while fromPosition still points at the dragged row.
        AllAccounts swappedAccounts = filteredArrayList.get(fromPosition);

        // Removing and then inserting at toPosition shifts every item in between by one. The
        // master copy takes the same move next to the same neighbour, so the next filter run
        // keeps the new order.
        int masterPosition = allAccountArrayList.indexOf(filteredArrayList.get(toPosition));
        allAccountArrayList.remove(swappedAccounts);
        allAccountArrayList.add(masterPosition, swappedAccounts);
        filteredArrayList.remove(fromPosition);

        filteredArrayList.add(toPosition, swappedAccounts);

        // Only the two moved positions are announced, so the other rows keep their holders and no
        // full rebind happens.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Called by the UiRefresher with the current time in seconds; a single color animator is built
     * per call and shared by every holder that enters the red phase during this call.
     */
    @Override
    public void updateCodes(int currentTime) {

        final ValueAnimator totpAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), defaultCodeColor, Color.RED);

        for (AllAccountsViewHolder allAccountsViewHolder : holderList) {

            // A holder that is not bound reports -1 and one that is past the end of a shrunken
            // list fails the size check; both are skipped.
            if (allAccountsViewHolder.getAdapterPosition() < filteredArrayList.size() && allAccountsViewHolder.getAdapterPosition() >= 0) {

                TotpData totpData = filteredArrayList.get(allAccountsViewHolder.getAdapterPosition()).getTotpData();

                // Example: with a 30 second period and time 1000, elapsed is 1000 % 30 = 10, so
                // the ring shows 10 of 30.
                int elapsed = (int) (currentTime % totpData.getPeriod());

                allAccountsViewHolder.circularProgressBar.setProgressWithAnimation(elapsed);

                // Integer percentage: 20 of 30 gives 66 and stays in this branch, 21 of 30 gives
                // 70 and moves to the red phase; codes are recomputed only here, so a new period's
                // code appears on the first tick below 70.
                if ((elapsed * 100) / totpData.getPeriod() < 70) {

                    TOTPHelper totpHelper = new TOTPHelper(totpData);

                    allAccountsViewHolder.totpCodeTextView.setTextColor(defaultCodeColor);

                    if (allAccountsViewHolder.isTapToRevealEnabled())
                        allAccountsViewHolder.totpCodeTextView.setText(hiddenText);
                    else
                        allAccountsViewHolder.totpCodeTextView.setText(totpHelper.computeTotpCode());
                } else if ((elapsed * 100) / totpData.getPeriod() >= 70) {

                    // The second condition is always true when the first is false; the fade runs
                    // only for a code that is showing, while a hidden placeholder is kept in the
                    // default color.
                    if (!allAccountsViewHolder.totpCodeTextView.getText().equals(hiddenText)) {

                        // Each holder in this phase adds its own listener, so one animator run
                        // recolors all of them together.
                        totpAnimator.addUpdateListener(animation -> allAccountsViewHolder.totpCodeTextView.setTextColor((Integer) animation.getAnimatedValue()));

                        // Holders already red are skipped, so a code fades to red once rather than
                        // every tick.
                        if (allAccountsViewHolder.totpCodeTextView.getCurrentTextColor() != Color.RED)
                            totpAnimator.start();
                    } else {

                        allAccountsViewHolder.totpCodeTextView.setTextColor(defaultCodeColor);
                    }
                }
            }
        }
    }

    /**
     * Handles the label chosen in the dialog that openLabelPicker opened, for the row it recorded.
     */
    @Override
    public void selectLabelItem(String item) {

        // A pick with no pending row is ignored, and the index is cleared afterwards so each
        // opening of the dialog applies at most one label.
        if (swipeIndex != -1)
            allAccountsCallbackInterface.updateAccountLabel(filteredArrayList.get(swipeIndex).getTotpData(), item);

        swipeIndex = -1;
    }


    /**
     * Implemented by the screen that owns the list; the adapter never edits accounts itself, it
     * only reports drags, edits, widget toggles and label changes here.
     */
    public interface AllAccountsCallbackInterface {
        void onItemDrag(AllAccountsViewHolder holder);

        void editTotpItem(final TotpData totpData, final int position, final CircleImageView imageView, final boolean isActive);

        void addToWidget(final TotpData totpData);

        void updateAccountLabel(final TotpData totpData, final String updateLabel);
    }

    @Override
    public Filter getFilter() {
        return filterAccounts;
    }

    /**
     * Under android.widget.Filter, performFiltering runs on a worker thread and publishResults on
     * the UI thread, so only publishResults touches the shown list.
     */
    private Filter filterAccounts = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AllAccounts> filteredList = new ArrayList<>();
            // A null or empty query restores every row from the master list, headers included.
            if (constraint == null || constraint.length() == 0) {

                filteredList.addAll(allAccountArrayList);

            } else {

                // The query is lower-cased and trimmed once, then matched against issuer, name and
                // label of each account.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (AllAccounts item : allAccountArrayList) {
                    // Rows without TotpData are dropped from any non-empty search, so only account
                    // rows can match.
                    if (item.getTotpData() != null && StringHelper.containsString(filterPattern, item.getTotpData().getIssuer(), item.getTotpData().getName(), item.getTotpData().getAccountHeaderLabel())) {
                        filteredList.add(item);
                    }

                }

            }
            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clears and refills the shown list in place rather than replacing it, so the caller's
            // list object stays the one on screen.
            filteredArrayList.clear();
            filteredArrayList.addAll((List) results.values);
            notifyDataSetChanged();

        }
    };


    /**
     * Runs or stops the periodic updateCodes calls; reorderListItemVisibility uses it to pause the
     * timer during drags.
     */
    public void manageRefresher(boolean start) {
        if (start)
            uiRefresher.start();
        else
            uiRefresher.stop();
    }

}
