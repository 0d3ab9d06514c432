/*
 * Shows the concierge chat as a dialog-style window that opens from a floating chat head and
 * collapses back toward it. On creation it records the head's position, sizes a tap-to-close strip
 * above the list, and fills a ConciergeAdapter with up to 30 "Concierge" Parse records for the
 * stored user_key, or with the list ConciergeManager already holds. Sending saves a new record,
 * appends it to the adapter and adds it to the ConciergeManager list; an empty send becomes a
 * "like" reply. onResume asks ChatHeadV2Service for its resume state and listens for push
 * broadcasts that reload messages. onPause and onDestroy ask the service to put the head back at
 * the recorded position, and onPause also finishes the activity.
 */
package com.elterio.me.hottel.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.elterio.me.hottel.AnalyticsTracker;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.adapter.ConciergeAdapter;
import com.elterio.me.hottel.adapter.RecyclerItemClickListener;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.ConciergeCard;
import com.elterio.me.hottel.data.ConciergeManager;
import com.elterio.me.hottel.server.HottelServerApi;
import com.elterio.me.hottel.service.ChatHeadV2Service;
import com.elterio.me.hottel.widget.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ConciergeActivity extends AppCompatActivity {

    /**
     * Set in onCreate to the running instance; being static, it stays reachable after this
     * instance finishes.
     */
    public static Activity myDialog;

    /**
     * True from onResume until onPause, finish or onDestroy clears it.
     */
    public static boolean active = false;
    /**
     * While true, sendChatHeadInit sends nothing; onDestroy sets it back to false.
     */
    public static boolean moveFinish = false;
    private LinearLayoutManager layoutManager;
    private RecyclerView chatList;
    /**
     * Both onPause and onDestroy call sendChatHeadInit, so this flag limits the restore intent to
     * one per instance.
     */
    private boolean chatHeadInitSent = false;

    /**
     * Chat head position in pixels, taken from the launch extras or a default; it picks the
     * closing animation and is sent back to the service.
     */
    private int currentX = 0;
    private int currentY = 0;

    private boolean alreadyClickPosition = false;

    private TextView sendIcon;
    private View likeIcon;
    private View sendButton;
    private EditText messageInput;

    private LoadingDialog loadingDialog;

    /**
     * When true, tapping a chat row hides the soft keyboard.
     */
    private boolean keyboardShown;

    private ConciergeAdapter chatAdapter;
    private BroadcastReceiver chatReceiver;

    private final int bubbleWidth = 220;

    private View layoutFragment;
    /**
     * Strip above the chat panel; tapping it closes the activity.
     */
    private View layoutEmpty;

    /**
     * Holds "AOS " plus the package version name, or stays null if the lookup fails; when null,
     * the version analytics event and record field are skipped.
     */
    private String versionName = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity dispatchKeyEvent " + event.getKeyCode());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onBackPressed ");
    }

    @Override
    public void finish() {
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity finish");
        super.finish();

        active = false;

        // Screen size is read on every finish, so the closing animation follows the current
        // display size.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        int heightWindow = dm.heightPixels;
        int widthWindow = dm.widthPixels;

        // Pick the collapse animation that shrinks towards the chat head's screen cell
        if (currentX < widthWindow/2) {
            if (currentY < heightWindow/10) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_9);
            } else if (currentY < heightWindow/10*2) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_8);
            } else if (currentY < heightWindow/10*3) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_7);
            } else if (currentY < heightWindow/10*4) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_6);
            } else if (currentY < heightWindow/10*5) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_5);
            } else if (currentY < heightWindow/10*6) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_4);
            } else if (currentY < heightWindow/10*7) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_3);
            } else if (currentY < heightWindow/10*8) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_2);
            } else {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_1_1);
            }

        } else {
            if (currentY < heightWindow/10) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_9);
            } else if (currentY < heightWindow/10*2) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_8);
            } else if (currentY < heightWindow/10*3) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_7);
            } else if (currentY < heightWindow/10*4) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_6);
            } else if (currentY < heightWindow/10*5) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_5);
            } else if (currentY < heightWindow/10*6) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_4);
            } else if (currentY < heightWindow/10*7) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_3);
            } else if (currentY < heightWindow/10*8) {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_2);
            } else {
                overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse_9_1);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onCreate savedInstanceState " + savedInstanceState);

        // When the system rebuilds this activity from saved state, finish is requested so a
        // restored dialog does not stay open.
        if (savedInstanceState != null) {
            finish();
        }

        overridePendingTransition(R.anim.chatdialog_in_expand, R.anim.chatdialog_out_collapse);
        // Outside-touch watching, half dimming and bottom-centre gravity make the window sit at
        // the bottom over a dimmed screen like a sheet.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        getWindow().setDimAmount(0.5f);

        getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setContentView(R.layout.activity_concierge);

        Bundle extra = getIntent().getExtras();
        // Defaults when a key is missing: X is minus the over-margin, so the head hangs past the
        // left edge, and Y is 500. The position is stored in preferences under the same keys.
        if (extra != null) {
            alreadyClickPosition = extra.getBoolean(HottelUtil.CHATHEAD_EXTRA_ALREADY_CLICK_POSITION, false);
            int x = extra.getInt(HottelUtil.CHATHEAD_EXTRA_X, -getResources().getDimensionPixelOffset(R.dimen.chathead_over_margin));
            int y = extra.getInt(HottelUtil.CHATHEAD_EXTRA_Y, 500);

            currentX = x;
            currentY = y;

            HottelUtil.getPreference().setPreferences(HottelUtil.CHATHEAD_EXTRA_X, currentX);
            HottelUtil.getPreference().setPreferences(HottelUtil.CHATHEAD_EXTRA_Y, currentY);

        } else {
            // Without extras the head is assumed on the right edge. Example: width 1080,
            // over-margin 20, head size 150 gives X 950, and Y is half the screen height.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            currentX = dm.widthPixels + getResources().getDimensionPixelSize(R.dimen.chathead_over_margin) - getResources().getDimensionPixelSize(R.dimen.chathead_size);
            currentY = dm.heightPixels/2;

            HottelUtil.getPreference().setPreferences(HottelUtil.CHATHEAD_EXTRA_X, currentX);
            HottelUtil.getPreference().setPreferences(HottelUtil.CHATHEAD_EXTRA_Y, currentY);
        }
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onCreate currentX " + currentX + ", currentY " + currentY);

        myDialog = ConciergeActivity.this;

        // Status bar height comes from the platform's own dimen resource and stays 0 when that
        // resource is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Strip height is the status bar plus the chat head plus extra padding, so the chat panel
        // starts below the head. Example: 72 + 150 + 30 = 252 px.
        int diff = statusBarHeight + getResources().getDimensionPixelSize(R.dimen.chathead_size) + getResources().getDimensionPixelSize(R.dimen.conciergeList_top_paddin_extra);

        layoutFragment = findViewById(R.id.layout_fragment);

        layoutEmpty = findViewById(R.id.layout_empty);
        layoutEmpty.setOnClickListener(clickListener);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, diff);
        layoutEmpty.setLayoutParams(lp2);

        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onCreate");

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onDestroy");

        // The once-flag stops a second restore intent when onPause has already sent one.
        active = false;
        sendChatHeadInit();

        // Reset so the next instance can send its restore intent again.
        moveFinish = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onPause");

        active = false;

        // The chat head is told to reappear before the activity goes away.
        sendChatHeadInit();

        // Unregisters the receiver object that onResume registered; the two calls always work on
        // the same instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);

        // Leaving the screen always closes the dialog, so it never waits in the background for a
        // later resume.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity onResume");

        active = true;

        // Tells ChatHeadV2Service the dialog is now showing.
        sendChatHeadClick();

        // A fresh receiver is built on each resume and must exist before it is registered.
        registerChatReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter(HottelUtil.ACTION_PARSE_PUSH_RECEIVE));

        // The flag is saved before the guide is shown, so the guide appears only on the first
        // resume ever.
        if (!HottelUtil.getPreference().getBooleanPreferences("show_guide_concierge")) {
            HottelUtil.getPreference().setPreferences("show_guide_concierge", true);
            findViewById(R.id.layout_giude).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_giude).setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves the send button, the guide, the empty strip and, through
     * ConciergeAdapter, the card buttons. Card buttons carry their adapter position in the view
     * tag, which is cast to int.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_send:
                    String messageText = messageInput.getText().toString();

                    // Empty input sends a like, but only as a reply to a concierge message;
                    // otherwise the tap does nothing. Reaching past this check means the adapter
                    // exists and has messages.
                    if (TextUtils.isEmpty(messageText)) {
                        if (!isLastCommentFromLeft()) {
                            return;
                        }

                        // A date header is needed when today's day key beats the last message's
                        // key, or when there are no messages at all. Example: last message on day
                        // 59 and today is day 60 of the same year, so 60 > 59 and newDate is true.
                        boolean newDate = false;
                        int todayDayOfYear = getTodayDayOfYear();
                        if (chatAdapter != null && chatAdapter.getChatCount() > 0) {
                            ChatMessage comment = chatAdapter.getOneComment(chatAdapter.getChatCount() - 1);
                            int prevDayOfYear = getDayOfYear(comment.date);
                            if (todayDayOfYear > prevDayOfYear) {
                                newDate = true;
                            } else {
                                newDate = false;
                            }
                        } else {
                            newDate = true;
                        }

                        // Arguments in order: not left (the user sent it), like true, empty text,
                        // time label, timestamp, date-header flag.
                        ChatMessage message = new ChatMessage(false, true, messageText, currentTimeString(), currentDate(), newDate);
                        // saveMessage is called before the append, so its isLastCommentFromLeft
                        // check still sees the concierge message and can mark the like; the save
                        // runs in the background while the message shows at once.
                        saveMessage(message);
                        chatAdapter.addConciergeBinderData(message);
                    } else {

                        boolean newDate = false;
                        int todayDayOfYear = getTodayDayOfYear();
                        if (chatAdapter != null && chatAdapter.getChatCount() > 0) {
                            ChatMessage comment = chatAdapter.getOneComment(chatAdapter.getChatCount() - 1);
                            int prevDayOfYear = getDayOfYear(comment.date);
                            if (todayDayOfYear > prevDayOfYear) {
                                newDate = true;
                            } else {
                                newDate = false;
                            }
                        } else {
                            newDate = true;
                        }

                        // Text message with like false.
                        ChatMessage message = new ChatMessage(false, false, messageText, currentTimeString(), currentDate(), newDate);
                        saveMessage(message);
                        // The adapter is null while the first query is pending or after it failed,
                        // so an empty list is set up first.
                        if (chatAdapter == null) {
                            setupChatList(new ArrayList<ChatMessage>());
                        }
                        chatAdapter.addConciergeBinderData(message);
                    }

                    // Refreshes the whole list and scrolls to the newest item at the bottom.
                    chatAdapter.notifyDataSetChanged();
                    chatList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);

                    // Clearing the input fires onTextChanged, and updateSendIcon then matches the
                    // icon to the new last message.
                    messageInput.setText("");
                    updateSendIcon();
                    break;
                case R.id.navi_button_taxi:
                    // Taxi, navigation and banner buttons only log the card type.
                    ChatMessage oneComment = chatAdapter.getOneComment((int) view.getTag());
                    Logger2.v(Logger2.LogLevel.U, "taxi clicked " + oneComment.conciergeCard.getCardType());
                    break;
                case R.id.navi_button_navi:
                    oneComment = chatAdapter.getOneComment((int) view.getTag());
                    Logger2.v(Logger2.LogLevel.U, "navi clicked " + oneComment.conciergeCard.getCardType());
                    break;
                // Hotel card: compares the check-in day with today at midnight; a past check-in
                // shows a warning, otherwise MainActivity is opened as a deep link.
                case R.id.hotel_button_hotel:
                    oneComment = chatAdapter.getOneComment((int) view.getTag());
                    Logger2.v(Logger2.LogLevel.U, "hotel clicked " + oneComment.conciergeCard.getCardType());

                    final ConciergeCard conciergeCard = oneComment.conciergeCard;
                    if (conciergeCard != null) {
                        // Time fields are zeroed on both calendars so before() compares whole
                        // days; a check-in earlier today still counts as today.
                        Calendar today = HottelUtil.getToday();
                        today.set(Calendar.HOUR_OF_DAY, 0);
                        today.set(Calendar.MINUTE, 0);
                        today.set(Calendar.SECOND, 0);
                        today.set(Calendar.MILLISECOND, 0);

                        Calendar checkIn = Calendar.getInstance();
                        checkIn.setTimeInMillis(conciergeCard.getCheckIn());
                        checkIn.set(Calendar.HOUR_OF_DAY, 0);
                        checkIn.set(Calendar.MINUTE, 0);
                        checkIn.set(Calendar.SECOND, 0);
                        checkIn.set(Calendar.MILLISECOND, 0);

                        boolean isCurrentDay = true;
                        if (checkIn.before(today)) {
                            isCurrentDay = false;

                            Toast.makeText(ConciergeActivity.this, R.string.concierge_hotel_warn, Toast.LENGTH_SHORT).show();
                        }

                        if (isCurrentDay) {
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top
                            // rather than stacking a new one; the action marks it as a deep link.
                            Intent intent = new Intent(ConciergeActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setAction("deepLink");

                            String hotel_id = conciergeCard.getHotelId();
                            Calendar checkIn2 = Calendar.getInstance();
                            checkIn2.setTimeInMillis(conciergeCard.getCheckIn());
                            String datePickedStr = HottelUtil.getReservationFormat(checkIn2.getTime());

                            // Hotel id and formatted check-in and check-out dates travel through
                            // the chathead_deeplink_* preferences, not intent extras.
                            HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_id", hotel_id);
                            HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_checkin", datePickedStr);
                            Calendar checkOut = Calendar.getInstance();
                            checkOut.setTimeInMillis(conciergeCard.getCheckOut());
                            HottelUtil.getPreference().setPreferences("chathead_deeplink_hotel_checkout", HottelUtil.getReservationFormat(checkOut.getTime()));

                            Logger2.e(Logger2.LogLevel.U, "ConciergeActivity link " + hotel_id + ", " + datePickedStr);

                            startActivity(intent);
                        }
                    }

                    break;
                case R.id.banner_touchable:
                    oneComment = chatAdapter.getOneComment((int) view.getTag());
                    Logger2.v(Logger2.LogLevel.U, "banner clicked " + oneComment.conciergeCard.getCardType());
                    break;
                case R.id.layout_giude:
                    // Hides the first-run guide overlay.
                    findViewById(R.id.layout_giude).setVisibility(View.GONE);
                    break;
                case R.id.layout_empty:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Day in the default time zone as year * 1000 + day of year, so a later day always compares
     * greater, across a year change too.
     */
    private int getDayOfYear(Date date) {
        Calendar today = Calendar.getInstance();
        today.setTime(date);
        // Example: day 5 of year Y+1 gives (Y+1)*1000+5, larger than Y*1000+365.
        return today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Turns Parse records into ChatMessages oldest first. A message is on the left when "me" is
     * false, and gets a date header when its day key is above the previous record's; prevDayOfYear
     * starts at 0, so the oldest record always gets one.
     */
    private ArrayList<ChatMessage> parseMessages(List<ParseObject> query) {
        ArrayList<ChatMessage> parsedMessages = new ArrayList<>();

        int prevDayOfYear = 0;

        // Results arrive newest first; walk them backwards to build the list oldest first
        for (int i = query.size() - 1; i >= 0; i--) {
            ParseObject data = query.get(i);
            boolean left = !data.getBoolean("me");

            int todayDayOfYear = getDayOfYear(data.getUpdatedAt());

            boolean newDate = false;
            if (todayDayOfYear > prevDayOfYear) {
                newDate = true;
            }

            // Updated for every record, including ones dropped below for empty text, so a later
            // record's header depends on skipped ones too.
            prevDayOfYear = todayDayOfYear;

            // Records with null or empty msg never become messages.
            if (data.getString("msg") != null && data.getString("msg").length() != 0) {
                String profile_image = data.getString("profile_image");

                ChatMessage message = new ChatMessage(left, data.getBoolean("like"), data.getString("msg"), formatTime(data.getUpdatedAt()), data.getUpdatedAt(), newDate);
                message.addIconUrl(profile_image);

                JSONObject jsonObject = data.getJSONObject("card_json");
                if (jsonObject != null) {
                    String jsonString = jsonObject.toString();

                    // card_json is read with the server API's Gson; if it yields null, the message
                    // is kept without a card.
                    ConciergeCard conciergeCard = HottelServerApi.getGson().fromJson(jsonString, ConciergeCard.class);
                    if (conciergeCard != null) {
                        // Only cards of version 1.0 are shown
                        String version = conciergeCard.getVersion();
                        if (version != null && version.equalsIgnoreCase("1.0")) {
                            message.setConciergeCard(conciergeCard);
                            // A card whose version is not 1.0 drops the whole message, not just
                            // the card.
                            parsedMessages.add(message);
                        }
                    } else {
                        parsedMessages.add(message);
                    }
                } else {
                    parsedMessages.add(message);
                }
            }
        }

        return parsedMessages;
    }

    /**
     * With no ConciergeManager list the messages are fetched from Parse and cached; with one, the
     * cached list is shown without a network call. The push receiver calls this too, so a push
     * reloads from the server only when no cache exists.
     */
    public void queryParseMessage() {
        ConciergeManager instance = ConciergeManager.getInstance();
        if (instance == null) {
            // The loading dialog stays up until the callback dismisses it, on success or error.
            loadingDialog.show();

            AnalyticsTracker.GA_screenTracker(this, getString(R.string.ga_concierge));

            String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

            // Newest 30 by updatedAt, so parseMessages reverses them for display.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
            query.whereEqualTo("user_key", user_key);
            query.addDescendingOrder("updatedAt");
            query.setLimit(30);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> query, com.parse.ParseException e) {
                    loadingDialog.dismiss();
                    if (e == null) {
                        Logger2.v(Logger2.LogLevel.U, "ConciergeFragment queryParseMessage complete");

                        ArrayList<ChatMessage> parsedMessages = parseMessages(query);

                        // The list is cached before the adapter is built from the same list.
                        ConciergeManager.createInstance(parsedMessages);

                        setupChatList(parsedMessages);
                    } else {
                        Logger2.v(Logger2.LogLevel.U, "queryParseMessage Error: " + e.getMessage());

                        Toast.makeText(ConciergeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            ArrayList<ChatMessage> oneCommentList = instance.getOneCommentList();
            setupChatList(oneCommentList);
        }
    }

    /**
     * Runs the same query as queryParseMessage but only rebuilds the ConciergeManager cache and
     * leaves the adapter alone; saveMessage calls it when no cache exists.
     */
    public void updateConciergeManager() {
        loadingDialog.show();

        AnalyticsTracker.GA_screenTracker(this, getString(R.string.ga_concierge));

        String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Concierge");
        query.whereEqualTo("user_key", user_key);
        query.addDescendingOrder("updatedAt");
        query.setLimit(30);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> query, com.parse.ParseException e) {
                loadingDialog.dismiss();
                if (e == null) {

                    ArrayList<ChatMessage> parsedMessages = parseMessages(query);

                    ConciergeManager.createInstance(parsedMessages);
                } else {
                    Logger2.v(Logger2.LogLevel.U, "queryParseMessage Error: " + e.getMessage());
                }
            }
        });
    }

    private void initViews() {

        try {
            // Version lookup for analytics; on failure versionName stays null.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName = "AOS " + packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        messageInput = (EditText) findViewById(R.id.edittext_chat);
        chatList = (RecyclerView) findViewById(R.id.recycler_chat);
        sendIcon = (TextView) findViewById(R.id.button_send_icon_plain);
        likeIcon = findViewById(R.id.button_send_icon_like);

        sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(clickListener);

        Logger2.e(Logger2.LogLevel.U, "ChatFragment onCreateView");
        loadingDialog = new LoadingDialog(this);

        // Tapping any chat row hides the keyboard when it is marked as shown; long presses do
        // nothing.
        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(chatList, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View view, int position) {
                if (keyboardShown) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                }
            }

            @Override
            public void onItemLongClick(RecyclerView recyclerView, View view, int position) {

            }
        });
        chatList.addOnItemTouchListener(itemClickListener);

        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger2.v(Logger2.LogLevel.U, "onTextChanged s: " + s + ", start " + start + ", before " + before + ", count " + count);

                // Icons change here only when the last message is the concierge's: empty input
                // shows the like icon, any text shows the send icon.
                if (s.length() < 1) {
                    if (isLastCommentFromLeft()) {
                        setSendIconVisible(true);
                    }
                } else {
                    if (isLastCommentFromLeft()) {
                        setSendIconVisible(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Logger2.v(Logger2.LogLevel.U, "ConciergeFragment onCreateView");

        // Messages load before the auto message is put into the input.
        queryParseMessage();

        // Creates the preference helper if none exists yet.
        if (HottelUtil.getPreference() == null) {
            HottelUtil.createPreference(ConciergeActivity.this);
        }

        // A queued auto message is used once: placed in the input, then cleared to null so the
        // next open starts empty.
        String autoMessage = HottelUtil.getPreference().getStringPreferences("chathead_auto_message", null);
        if (autoMessage != null && !autoMessage.isEmpty()) {
            messageInput.setText(autoMessage);
        }
        HottelUtil.getPreference().setPreferences("chathead_auto_message", null);
    }

    /**
     * Logs analytics, then saves a "Concierge" Parse record with me true, the text or the like
     * string, the funnel screen and hotel, version and user_key. The screen event label is
     * SCREEN_HOTEL when both are stored, else just SCREEN.
     */
    private void saveMessage(final ChatMessage message) {

        String SCREEN = HottelUtil.getPreference().getStringPreferences("chathead_funnel_screen", null);
        String HOTEL_ID = HottelUtil.getPreference().getStringPreferences("chathead_funnel_hotel", null);

        if (versionName != null) {
            AnalyticsTracker.GA_eventTracker(this, getString(R.string.ga_concierge),
                    "컨시어지", "대화보냄_버전", versionName, -1L);
        }
        if (SCREEN != null) {
            if (HOTEL_ID != null) {
                AnalyticsTracker.GA_eventTracker(this, getString(R.string.ga_concierge),
                        "컨시어지", "대화보냄_스크린", SCREEN + "_" + HOTEL_ID, -1L);
            } else {
                AnalyticsTracker.GA_eventTracker(this, getString(R.string.ga_concierge),
                        "컨시어지", "대화보냄_스크린", SCREEN, -1L);
            }
        }

        String user_key = HottelUtil.getPreference().getStringPreferences("user_key", "");

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        ParseObject maMessage = new ParseObject("Concierge");

        maMessage.put("me", true);

        // An empty comment is stored as the like string from resources. like is true only if the
        // last shown message is the concierge's at call time, which is why the click handler
        // appends the message after this call.
        if (TextUtils.isEmpty(message.comment)) { // 좋아요
            maMessage.put("msg", getResources().getString(R.string.concierge_msg_like));

            if (isLastCommentFromLeft()) {
                maMessage.put("like", true);
            } else {
                maMessage.put("like", false);
            }
        } else {
            maMessage.put("msg", message.comment);
            maMessage.put("like", false);
        }

        if (SCREEN != null) {
            maMessage.put("screenName", SCREEN);
        }
        if (HOTEL_ID != null) {
            maMessage.put("hotelName", HOTEL_ID);
        }
        if (versionName != null) {
            maMessage.put("versionName", versionName);
        }

        maMessage.put("user_key", user_key);
        // deviceToken is taken from the current Parse installation and added only when present.
        if (installation.getString("deviceToken") != null)
            maMessage.put("deviceToken", installation.getString("deviceToken"));
        // On success the message joins the cached list, or the cache is built by a fresh query if
        // missing. On failure a toast shows the error and the message stays in the adapter.
        maMessage.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ConciergeManager instance = ConciergeManager.getInstance();
                    if (instance == null) {
                        updateConciergeManager();
                    } else {
                        instance.addOneComment(message);
                    }
                } else {
                    Logger2.v(Logger2.LogLevel.U, "sendParseMessage Error: " + e.getMessage());

                    Toast.makeText(ConciergeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A new layout manager and adapter replace any old ones on each call. stackFromEnd keeps the
     * newest message at the bottom, and the adapter gets clickListener for card buttons.
     */
    private void setupChatList(ArrayList<ChatMessage> arrayList) {
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        chatList.setHasFixedSize(true);

        chatAdapter = new ConciergeAdapter(clickListener);

        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(chatAdapter);

        chatAdapter.setConciergeBinderData(arrayList);

        updateSendIcon();

        Logger2.v(Logger2.LogLevel.U, "ConciergeFragment setupChatList complete");
    }

    /**
     * true shows the like icon and hides the plain send icon; false does the opposite.
     */
    private void setSendIconVisible(boolean isVisible) {
        if (isVisible) {
            sendIcon.setVisibility(View.GONE);
            likeIcon.setVisibility(View.VISIBLE);
        } else {
            likeIcon.setVisibility(View.GONE);
            sendIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 12-hour time in the US locale, e.g. 14:05 becomes "02:05 PM"; currentTimeString uses the
     * same pattern, so loaded and new messages match.
     */
    private String formatTime(Date date) {
        Calendar today = Calendar.getInstance();
        today.setTime(date);

        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a", Locale.US);

        return formatTime.format(today.getTime());
    }

    private void registerChatReceiver() {
        // A push broadcast resets the unread count to 0 and reloads messages through
        // queryParseMessage.
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                HottelUtil.getPreference().setPreferences("concierge_updated_count", 0);
                if (HottelUtil.getPreference() == null) {
                    HottelUtil.createPreference(ConciergeActivity.this);
                }

                queryParseMessage();
            }
        };
    }

    /**
     * Starts ChatHeadV2Service with the hide-list flag and the recorded position so the head
     * returns where it was. Nothing is sent while moveFinish is true or after one send from this
     * instance.
     */
    private void sendChatHeadInit() {
        if (!moveFinish) {
            if (!chatHeadInitSent) {
                chatHeadInitSent = true;
                Logger2.v(Logger2.LogLevel.U, "ConciergeActivity sendIntentChateHeadInit currentX " + currentX + ", currentY " + currentY);

                Intent intent = new Intent(ConciergeActivity.this, ChatHeadV2Service.class);
                intent.putExtra(HottelUtil.CHATHEAD_EXTRA_HIDE_LIST, true);
                intent.putExtra(HottelUtil.CHATHEAD_EXTRA_X, currentX);
                intent.putExtra(HottelUtil.CHATHEAD_EXTRA_Y, currentY);
                startService(intent);
            }
        }
    }

    /**
     * Asks the service for its resume state each time the dialog resumes.
     */
    private void sendChatHeadClick() {
        Logger2.v(Logger2.LogLevel.U, "ConciergeActivity sendIntentChateHeadClick ");

        Intent intent = new Intent(ConciergeActivity.this, ChatHeadV2Service.class);
        intent.putExtra(HottelUtil.CHATHEAD_EXTRA_RESUME_SHOW, true);
        startService(intent);
    }

    /**
     * Matches the icon to the last message: a concierge message switches a visible send icon to
     * like, and a user message switches a visible like icon to send. With no adapter or no
     * messages nothing changes.
     */
    private void updateSendIcon() {
        if (chatAdapter != null && chatAdapter.getChatCount() > 0) {
            ChatMessage comment = chatAdapter.getOneComment(chatAdapter.getChatCount() - 1);
            if (comment.left) {
                if (sendIcon.getVisibility() == View.VISIBLE) {
                    setSendIconVisible(true);
                }
            } else {
                if (likeIcon.getVisibility() == View.VISIBLE) {
                    setSendIconVisible(false);
                }
            }
        }
    }

    /**
     * Returns false when there is no adapter or no messages, so likes are refused until a
     * concierge message exists.
     */
    private boolean isLastCommentFromLeft() {
        if (chatAdapter != null && chatAdapter.getChatCount() > 0) {
            ChatMessage comment = chatAdapter.getOneComment(chatAdapter.getChatCount() - 1);
            return comment.left;
        }

        return false;
    }

    /**
     * Day key for the current moment, compared against message day keys.
     */
    private int getTodayDayOfYear() {
        return getDayOfYear(new Date());
    }

    private Date currentDate() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }

    /**
     * Same "hh:mm a" US pattern as formatTime, for messages sent now.
     */
    private String currentTimeString() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a", Locale.US);
        return formatTime.format(today.getTime());
    }
}
