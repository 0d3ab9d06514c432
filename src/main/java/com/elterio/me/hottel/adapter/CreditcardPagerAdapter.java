/*
 * Pages through a list of PaymentCard objects and builds a view for each page. A placeholder card
 * gets the register layout, while a real card shows its name, masked number and selected state.
 * All pages share one click listener, and the card id in each tag lets it tell them apart. Since
 * getItemPosition reports every page as gone, notifyDataSetChanged rebuilds all pages, which is
 * how both a new list and a new checked card reach the screen.
 */
package com.elterio.me.hottel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elterio.me.hottel.R;
import com.elterio.me.hottel.server.PaymentCard;

import java.util.ArrayList;

/**
 * The payment screen's saved cards, one page each; the placeholder card (emptyCard) is the page
 * that registers a new card. A card page carries its card id as tag and shows whether it is the
 * checked one.
 */
public class CreditcardPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<PaymentCard> cards = new ArrayList<>();
    private View.OnClickListener clickListener;
    /**
     * Compared with each card's id when its page is built, so a change shows only after the pages
     * are rebuilt.
     */
    private String checkedCardId;

    public CreditcardPagerAdapter(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /** Replaces the pages with the given cards. */
    public void addItem(ArrayList<PaymentCard> list) {
        // Replaces the list rather than appending, despite the name, and does not notify; callers
        // must call notifyDataSetChanged themselves.
        cards.clear();
        cards.addAll(list);
    }

    public void checkedCreditcard(String cardId) {
        checkedCardId = cardId;
    }

    public String getCheckedCreditcard() {
        return checkedCardId;
    }

    public PaymentCard getItem(int position) {
        return cards.get(position);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PaymentCard card = cards.get(position);
        View page;
        if (card.emptyCard) {
            page = LayoutInflater.from(context).inflate(R.layout.item_creditcard_empty, container, false);
            // The listener is attached to the inner layout, so the view that reaches it has the id
            // layout_empty_card.
            page.findViewById(R.id.layout_empty_card).setOnClickListener(clickListener);
        } else {
            page = LayoutInflater.from(context).inflate(R.layout.item_creditcard, container, false);
            View cardLayout = page.findViewById(R.id.layout_card);
            cardLayout.setTag(card.getCardId());
            cardLayout.setOnClickListener(clickListener);
            // A card with a null id is never shown as selected.
            cardLayout.setSelected(card.getCardId() != null && card.getCardId().equals(checkedCardId));
            ((TextView) page.findViewById(R.id.textview_card_name)).setText(card.getCardName());
            ((TextView) page.findViewById(R.id.textview_card_number)).setText(card.getFirstNumber() + " **** **** " + card.getLastNumber());
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager drop and rebuild every page on notifyDataSetChanged instead of keeping
        // the old views.
        return POSITION_NONE;
    }
}
