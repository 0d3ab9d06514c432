/*
 * Binds chat messages into list rows, one row per message, as a binder hosted by a larger
 * multi-type adapter. Each row inflates one layout that holds every variant: a plain text bubble,
 * a like icon, and hotel, navigation and banner cards. bindViewHolder picks one variant per
 * message and hides the others. The Context used for images, resources and text styles is captured
 * in newViewHolder, so binding depends on a holder having been created first. Card buttons carry
 * the row position as a tag and share one click listener supplied by the owner.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import com.bumptech.glide.Glide;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.R;
import com.elterio.me.hottel.data.ChatMessage;
import com.elterio.me.hottel.data.ConciergeCard;
import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChatHistoryAdapter extends BaseBinderAdapter<ChatHistoryAdapter.ChatViewHolder> {
    /**
     * Backing list of messages; the position passed to bindViewHolder and stored in button tags is
     * an index into this list.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();
    /**
     * Set from the parent in newViewHolder and read during binding; it stays null until the first
     * holder is created.
     */
    private Context context;
    /**
     * Shared by all card buttons; each button's Integer tag holds the row position, so one
     * listener can tell rows apart.
     */
    private View.OnClickListener clickListener;

    public ChatHistoryAdapter(BinderAdapterHost host, View.OnClickListener onClickListener) {
        super(host);
        this.clickListener = onClickListener;
    }

    /**
     * Formats as year-month-day using SimpleDateFormat's default time zone and locale. The
     * Calendar round trip keeps the same instant, so the result matches formatting the Date
     * directly. A null date fails inside Calendar.setTime.
     */
    private String formatDate(Date paramString) {
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTime(paramString);
        SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return localSimpleDateFormat.format(localCalendar.getTime());
    }

    /**
     * Replaces the whole list with the given messages. Unlike addData and clear, it sends no
     * change notification, so rows refresh only on a later notify call.
     */
    public void addAll(ArrayList<ChatMessage> chat_messages) {
        this.items.clear();
        this.items.addAll(chat_messages);
    }

    /**
     * Appends one message and redraws the whole list through dataSetChanged, so it must run on the
     * UI thread.
     */
    public void addData(ChatMessage comment) {
        this.items.add(comment);
        dataSetChanged();
    }

    @Override
    public void bindViewHolder(ChatViewHolder holder, int position) {
        if (items == null) {
            return;
        }

        // Throws IndexOutOfBoundsException if position is outside items.
        ChatMessage one_comment = items.get(position);

        // Messages marked left get the round icon: the message's icon path when present, otherwise
        // a bundled default drawable. Other messages hide the icon entirely.
        if (one_comment.left) {
            if (one_comment.getIconUrl() != null) {
                // The icon value is appended to a fixed image host path, so it is expected to be a
                // relative path rather than a full URL.
                String picture_url = "http://img.app.example/img/" + one_comment.getIconUrl();
                Glide.with(context)
                        .load(picture_url)
                        .centerCrop()
                        .crossFade()
                        .into(holder.conciergeIcon);
            } else {
                Glide.with(context)
                        .load(R.drawable.profile_concierge_small)
                        .centerCrop()
                        .crossFade()
                        .into(holder.conciergeIcon);
            }
            holder.conciergeIcon.setVisibility(View.VISIBLE);
        } else {
            holder.conciergeIcon.setVisibility(View.GONE);
        }

        // The date header appears only on messages flagged dayFirst. Its text is rewritten only
        // then, since a hidden header needs none.
        holder.dateText.setVisibility(one_comment.dayFirst ? View.VISIBLE: View.GONE);
        if (one_comment.dayFirst) {
            holder.dateText.setText(formatDate(one_comment.date));
        }

        // A like message hides every card and the text bubble and shows only the like icon and
        // time. Clearing the comment text stops a recycled holder from keeping old text.
        if (one_comment.like) {
            holder.hotelLayout.setVisibility(View.GONE);
            holder.naviLayout.setVisibility(View.GONE);
            holder.bannerLayout.setVisibility(View.GONE);
            holder.commentLayout.setVisibility(View.GONE);
            holder.comment.setVisibility(View.GONE);
            holder.comment.setText("");

            holder.likeIcon.setVisibility(View.VISIBLE);

            // Left messages indent the time label by a dimension resource. Right messages reset
            // the padding to zero, which a recycled holder needs.
            holder.time.setPadding(one_comment.left ? context.getResources().getDimensionPixelSize(R.dimen.conciergeList_text_padding_left) : 0, 0, 0, 0);
            holder.time.setText(one_comment.time);
            holder.messageLayout.setVisibility(View.VISIBLE);
        }
        else {
            // A message that is not a like becomes a card when conciergeCard is set, and a plain
            // text bubble otherwise.
            ConciergeCard card = one_comment.conciergeCard;
            if (card != null) {
                // Card rows hide the text-and-time block. Each card branch then shows its own
                // layout and hides the other two, because holders are reused across variants.
                holder.messageLayout.setVisibility(View.GONE);
                if (card.getCardType().equalsIgnoreCase("hotel_card")) {
                    holder.naviLayout.setVisibility(View.GONE);
                    holder.bannerLayout.setVisibility(View.GONE);
                    holder.hotelLayout.setVisibility(View.VISIBLE);

                    // The message text serves as the card title, and the card supplies the hotel
                    // name.
                    holder.hotelTitle.setText(one_comment.comment);
                    holder.hotelName.setText(card.getHotelName());

                    // Check-in and check-out arrive as epoch milliseconds. One Calendar is reused
                    // to turn each into a Date for HottelUtil's formatter.
                    Calendar localCalendar = Calendar.getInstance();
                    localCalendar.setTimeInMillis(card.getCheckIn());
                    Date date = localCalendar.getTime();
                    String str_checkin = HottelUtil.getDateHourCheckinFormat(date);
                    holder.hotelCheckin.setText(str_checkin);

                    localCalendar.setTimeInMillis(card.getCheckOut());
                    date = localCalendar.getTime();
                    String str_checkout = HottelUtil.getDateHourCheckinFormat(date);
                    holder.hotelCheckout.setText(str_checkout);
                    // Takes the first button label, so a hotel card needs at least one entry in
                    // its button text list.
                    holder.hotelButtonTitle.setText(card.getBtnTextList().get(0));
                    // Tags the button with the row position boxed as Integer, so the shared
                    // clickListener can map a tap back to a message, for example through getItem.
                    holder.hotelButton.setTag(Integer.valueOf(position));
                    holder.hotelButton.setOnClickListener(clickListener);
                    // Card images load from the uploads path with a placeholder shown while
                    // loading. The transformation rounds only the top corners, with zero margin.
                    Glide.with(context)
                            .load("http://img.app.example/uploads/" + card.getImgUrl())
                            .bitmapTransform(new RoundedCornersTransformation(context, context.getResources().getDimensionPixelSize(R.dimen.card_corner_round), 0, RoundedCornersTransformation.CornerType.TOP))
                            .placeholder(R.drawable.img_loading_photo_card)
                            .crossFade()
                            .into(holder.hotelImage);

                    holder.hotelTime.setPadding(one_comment.left ? context.getResources().getDimensionPixelSize(R.dimen.conciergeList_text_padding_left) : 0, 0, 0, 0);
                    holder.hotelTime.setText(one_comment.time);
                } else if (card.getCardType().equalsIgnoreCase("navi_card")) {
                    holder.hotelLayout.setVisibility(View.GONE);
                    holder.bannerLayout.setVisibility(View.GONE);
                    holder.naviLayout.setVisibility(View.VISIBLE);

                    holder.naviTitle.setText(one_comment.comment);
                    holder.naviName.setText(card.getHotelName());

                    Calendar localCalendar = Calendar.getInstance();
                    localCalendar.setTimeInMillis(card.getCheckIn());
                    Date date = localCalendar.getTime();
                    String str_checkin = HottelUtil.getDateHourCheckinFormat(date);
                    holder.naviCheckin.setText(str_checkin);

                    localCalendar.setTimeInMillis(card.getCheckOut());
                    date = localCalendar.getTime();
                    String str_checkout = HottelUtil.getDateHourCheckinFormat(date);
                    holder.naviCheckout.setText(str_checkout);

                    holder.naviAddress.setText(card.getHotelAddr());

                    // Navigation cards read two labels: index 0 for the navigation button and
                    // index 1 for the taxi button. The list therefore needs at least two entries.
                    holder.naviButtonTitle.setText(card.getBtnTextList().get(0));
                    holder.taxiButtonTitle.setText(card.getBtnTextList().get(1));

                    // Both buttons carry the same position tag and the same listener; only the
                    // view passed to the listener separates a navigation tap from a taxi tap.
                    holder.naviButton.setTag(Integer.valueOf(position));
                    holder.naviButton.setOnClickListener(clickListener);
                    holder.taxiButton.setTag(Integer.valueOf(position));
                    holder.taxiButton.setOnClickListener(clickListener);
                    Glide.with(context)
                            .load("http://img.app.example/uploads/" + card.getImgUrl())
                            .bitmapTransform(new RoundedCornersTransformation(context, context.getResources().getDimensionPixelSize(R.dimen.card_corner_round), 0, RoundedCornersTransformation.CornerType.TOP))
                            .placeholder(R.drawable.img_loading_photo_card)
                            .crossFade()
                            .into(holder.naviImage);

                    holder.naviTime.setPadding(one_comment.left ? context.getResources().getDimensionPixelSize(R.dimen.conciergeList_text_padding_left) : 0, 0, 0, 0);
                    holder.naviTime.setText(one_comment.time);
                } else if (card.getCardType().equalsIgnoreCase("banner_card")) {
                    holder.hotelLayout.setVisibility(View.GONE);
                    holder.naviLayout.setVisibility(View.GONE);
                    holder.bannerLayout.setVisibility(View.VISIBLE);

                    holder.bannerTitle.setText(one_comment.comment);
                    // Banners round all four corners, unlike the top-only rounding on hotel and
                    // navigation cards.
                    Glide.with(context)
                            .load("http://img.app.example/uploads/" + card.getImgUrl())
                            .bitmapTransform(new RoundedCornersTransformation(context, context.getResources().getDimensionPixelSize(R.dimen.card_corner_round), 0, RoundedCornersTransformation.CornerType.ALL))
                            .placeholder(R.drawable.img_loading_photo_card)
                            .crossFade()
                            .into(holder.bannerImage);

                    // The banner's touchable view is tagged with the row position, like the other
                    // card buttons.
                    holder.bannerButton.setTag(Integer.valueOf(position));
                    holder.bannerButton.setOnClickListener(clickListener);

                    holder.bannerTime.setPadding(one_comment.left ? context.getResources().getDimensionPixelSize(R.dimen.conciergeList_text_padding_left) : 0, 0, 0, 0);
                    holder.bannerTime.setText(one_comment.time);
                }
            }
            else {
                // Plain text message: every card and the like icon are hidden, and the comment
                // bubble is shown with its text and time.
                holder.naviLayout.setVisibility(View.GONE);
                holder.hotelLayout.setVisibility(View.GONE);
                holder.bannerLayout.setVisibility(View.GONE);
                holder.likeIcon.setVisibility(View.GONE);
                holder.commentLayout.setVisibility(View.VISIBLE);
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(one_comment.comment);
                holder.time.setPadding(one_comment.left ? context.getResources().getDimensionPixelSize(R.dimen.conciergeList_text_padding_left) : 0, 0, 0, 0);
                holder.time.setText(one_comment.time);
                holder.messageLayout.setVisibility(View.VISIBLE);
            }
        }
        // Applied to every row whatever its variant. Left messages get the black bubble, concierge
        // text style and left gravity; others get the white bubble, guest style and right gravity.
        holder.commentLayout.setBackgroundResource(one_comment.left ? R.drawable.img_bubble_black : R.drawable.img_bubble_white);
        holder.comment.setTextAppearance(this.context, one_comment.left ? R.style.concierge_message : R.style.guest_message);
        holder.wrapper.setGravity(one_comment.left ? Gravity.LEFT : Gravity.RIGHT);
    }

    /**
     * Empties the list and notifies through the base binder's notifyBinderDataSetChanged rather
     * than through dataSetChanged.
     */
    public void clear() {
        this.items.clear();
        notifyBinderDataSetChanged();
    }

    /**
     * Redraws all rows; the annotation marks it for the UI thread, where RecyclerView change
     * notifications must run.
     */
    @UiThread
    public void dataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * Returns the message at the index and throws IndexOutOfBoundsException outside 0 to
     * getItemCount() minus one.
     */
    public ChatMessage getItem(int paramInt) {
        return this.items.get(paramInt);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // Breaks the string into lines of 14 characters each.
    public String getTenCharPerLineString(String paramString) {
        // Example: a 30-character string passes the loop twice. That emits two 14-character lines,
        // each followed by the platform line separator, and then appends the last 2 characters.
        // Strings of 14 or fewer characters come back unchanged, and an empty string gives an
        // empty result.
        String str = "";
        while (paramString.length() > 14) {
            str = str + paramString.substring(0, 14) + System.getProperty("line.separator");
            paramString = paramString.substring(14);
        }
        return str + paramString.substring(0);
    }

    @Override
    public ChatViewHolder newViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent's Context is captured here because bindViewHolder needs it for Glide,
        // resources and text appearance. Inflating with attachToRoot false lets the RecyclerView
        // attach the row itself.
        context = viewGroup.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_history, viewGroup, false);
        return new ChatViewHolder(view);
    }

    /**
     * Holds every view of the shared row layout, looked up once per holder so binding never
     * searches the view tree. The fields fall into four groups: common message parts, hotel card,
     * navigation card and banner card.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        final TextView comment;
        final TextView time;

        final View messageLayout;
        final LinearLayout wrapper;
        final CircleImageView conciergeIcon;
        final View likeIcon;
        final TextView dateText;

        final View commentLayout;

        final View hotelLayout;
        final TextView hotelName;
        final TextView hotelTitle;
        final TextView hotelButtonTitle;
        final View hotelButton;
        final TextView hotelCheckin;
        final TextView hotelCheckout;
        final ImageView hotelImage;
        final TextView hotelTime;

        final View naviLayout;
        final TextView naviName;
        final TextView naviTitle;
        final TextView naviButtonTitle;
        final TextView taxiButtonTitle;
        final View naviButton;
        final View taxiButton;
        final TextView naviCheckin;
        final TextView naviCheckout;
        final TextView naviAddress;
        final ImageView naviImage;
        final TextView naviTime;

        final View bannerLayout;
        final View bannerButton;
        final ImageView bannerImage;
        final TextView bannerTitle;
        final TextView bannerTime;

        public ChatViewHolder(View paramView) {
            super(paramView);
            this.wrapper = (LinearLayout) itemView.findViewById(R.id.wrapper);
            this.messageLayout = itemView.findViewById(R.id.layout_msg);
            this.comment = ((TextView) itemView.findViewById(R.id.comment));
            this.time = ((TextView) itemView.findViewById(R.id.time));
            this.dateText = ((TextView) itemView.findViewById(R.id.textview_date));
            this.conciergeIcon = ((CircleImageView) itemView.findViewById(R.id.icon_concierge));
            this.likeIcon = itemView.findViewById(R.id.icon_like);

            this.commentLayout = itemView.findViewById(R.id.layout_comment);

            this.hotelLayout = paramView.findViewById(R.id.layout_hotel);
            this.hotelImage = (ImageView) paramView.findViewById(R.id.hotel_imageview);
            this.hotelTitle = ((TextView) paramView.findViewById(R.id.hotel_textview_title));
            this.hotelName = ((TextView) paramView.findViewById(R.id.hotel_textview_name));
            this.hotelCheckin = ((TextView) paramView.findViewById(R.id.hotel_checkin_text));
            this.hotelCheckout = ((TextView) paramView.findViewById(R.id.hotel_checkout_text));
            this.hotelButtonTitle = ((TextView) paramView.findViewById(R.id.hotel_button_hotel_title));
            this.hotelButton = paramView.findViewById(R.id.hotel_button_hotel);
            this.hotelTime = ((TextView) paramView.findViewById(R.id.hotel_time));

            this.naviLayout = paramView.findViewById(R.id.layout_navi);
            this.naviImage = (ImageView) paramView.findViewById(R.id.navi_imageview);
            this.naviTitle = ((TextView) paramView.findViewById(R.id.navi_textview_title));
            this.naviName = ((TextView) paramView.findViewById(R.id.navi_textview_name));
            this.naviCheckin = ((TextView) paramView.findViewById(R.id.navi_checkin_text));
            this.naviCheckout = ((TextView) paramView.findViewById(R.id.navi_checkout_text));
            this.naviAddress = ((TextView) paramView.findViewById(R.id.navi_addr_text));
            this.naviButtonTitle = ((TextView) paramView.findViewById(R.id.navi_button_navi_title));
            this.taxiButtonTitle = ((TextView) paramView.findViewById(R.id.navi_button_taxi_title));
            this.naviButton = paramView.findViewById(R.id.navi_button_navi);
            this.taxiButton = paramView.findViewById(R.id.navi_button_taxi);
            this.naviTime = ((TextView) paramView.findViewById(R.id.navi_time));

            this.bannerLayout = paramView.findViewById(R.id.layout_banner);

            this.bannerButton = paramView.findViewById(R.id.banner_touchable);
            this.bannerImage = (ImageView) paramView.findViewById(R.id.banner_imageview);

            this.bannerTitle = (TextView) paramView.findViewById(R.id.banner_textview_title);
            this.bannerTime = (TextView) paramView.findViewById(R.id.banner_time);
        }
    }
}
