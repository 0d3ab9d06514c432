/*
 * Turns Parse chat records into ChatMessage objects and keeps the current list in a process-wide
 * singleton. convertMsg builds the list, flags each message that starts a new calendar day, and
 * attaches a version "1.0" card when one is present. createInstance wraps that list in a new
 * manager, replacing any earlier one, and getInstance returns null until it is called. Building
 * the manager or replacing its list also saves the icon URL of the latest message whose left flag
 * is set as the "chathead_icon" preference.
 */
package com.elterio.me.hottel.data;

import com.parse.ParseObject;
import com.elterio.me.hottel.HottelUtil;
import com.elterio.me.hottel.Logger2;
import com.elterio.me.hottel.server.HottelServerApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ConciergeManager {
	private ArrayList<ChatMessage> comments;
	private static ConciergeManager instance;

	public static ConciergeManager getInstance() {
		return instance;
	}

	public static ConciergeManager createInstance(ArrayList<ChatMessage> conciergeList) {
		instance = new ConciergeManager(conciergeList);
		return instance;
	}

    /**
     * Reads the input from its last element to its first, so the output is in reverse input order.
     */
    public static ArrayList<ChatMessage> convertMsg(List<ParseObject> commentList) {
        ArrayList<ChatMessage> conciergeList = new ArrayList<>();
        int lastDay = 0;
        boolean newDay;
        int newDayIndex;
        for (int i = commentList.size() - 1; i >= 0; i--) {
            ParseObject parseObject = commentList.get(i);
            // The stored "me" flag is inverted before it is passed to ChatMessage.
            boolean me = !parseObject.getBoolean("me");

            // lastDay starts at 0, so the first message always counts as a new day. The key is
            // updated even for messages skipped below, so a skipped message can use up a day
            // change.
            newDayIndex = getDayFormat(parseObject.getUpdatedAt());
            if (newDayIndex > lastDay) {
                newDay = true;

            } else {
                newDay = false;
            }
            lastDay = newDayIndex;

            String text = parseObject.getString("msg");
            // Null or empty texts produce no message at all.
            if (text != null && text.length() != 0) {
                String urlProfile = parseObject.getString("profile_image");
                boolean isLike = parseObject.getBoolean("like");
                String time = getTimeFormat(parseObject.getUpdatedAt());
                Date tmpTime = parseObject.getUpdatedAt();
                ChatMessage tmp = new ChatMessage(me, isLike, text, time, tmpTime, newDay);
                tmp.addIconUrl(urlProfile);

                // Get JSON data task.
                JSONObject mObj = parseObject.getJSONObject("card_json");
                // Check if JSON data is exist and newest version or not.
                if (mObj != null) {
                    // Get JSON data.
                    String jsonData = mObj.toString();
                    ConciergeCard data = HottelServerApi.getGson().fromJson(jsonData, ConciergeCard.class);
                    if (data != null) {
                        String version = data.getVersion();
                        if (version != null && version.equalsIgnoreCase("1.0")) {
                            // Add card data.
                            tmp.setConciergeCard(data);
                            conciergeList.add(tmp);
                        }

                    } else {
                        conciergeList.add(tmp);
                    }

                } else {
                    conciergeList.add(tmp);
                }
            }
        }

        return conciergeList;
    }

	public static int getDayFormat(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Day keys sort by date across years because DAY_OF_YEAR never exceeds 366. For a given
		// year Y, day 365 gives Y*1000+365 and the next year's day 1 gives (Y+1)*1000+1, which is
		// larger.
		return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
	}

	public static String getTimeFormat(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
        // Uses a 12-hour clock with an AM/PM marker in US English, so 14:05 becomes "02:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        return sdf.format(cal.getTime());
	}

	// Constructor.
    private ConciergeManager(ArrayList<ChatMessage> comments) {
		// comments is always null at this point, so a fresh list is made. The caller's list is
		// copied into it rather than kept.
		if (this.comments == null) {
            this.comments = new ArrayList<>();
		}

		this.comments.clear();
		this.comments.addAll(comments);

		// Save chat-head icon url.
		if (getLastComment() != null) {
			String url = getLastComment().getIconUrl();
			// The icon URL is saved only when the preference store is available, and
			// getLastComment returns the same message on both calls.
			if (HottelUtil.getPreference() != null) {
				HottelUtil.getPreference().setPreferences("chathead_icon", url);
                Logger2.v(Logger2.LogLevel.U, "ConciergeManager profile save " + url);
            }

        }

		Logger2.v(Logger2.LogLevel.U, "ConciergeManager " + comments.size());
	}
	
	// Getter methods.
	public ArrayList<ChatMessage> getOneCommentList() {
		return comments;
	}

	/**
	 * Scans backward and returns the newest message whose left flag is set. It returns null for an
	 * empty list or when no message has that flag.
	 */
	public ChatMessage getLastComment() {
		if (comments.size() > 0) {

			// Found at the last, return it.
			for(int i = comments.size() - 1; i >= 0; i--) {
				if (comments.get(i).left) {
					return comments.get(i);
				}
            }

		} else
			return null;
		
		return null;
	}
	
	// Add methods.
	public void addAllComment(ArrayList<ChatMessage> comments) {
		
		if (this.comments == null)
            this.comments = new ArrayList<>();
		
		// Replaces the whole list with the given messages, then saves the chat-head icon again,
		// the same way the constructor does.
		this.comments.clear();
		this.comments.addAll(comments);

		// Save chat-head icon url.
		if (getLastComment() != null) {
			String url = getLastComment().getIconUrl();
			if (HottelUtil.getPreference() != null) {
				HottelUtil.getPreference().setPreferences("chathead_icon", url);
                Logger2.v(Logger2.LogLevel.U, "ConciergeManager profile save " + url);
            }
        }

		Logger2.v(Logger2.LogLevel.U, "ConciergeManager addAllComment " + comments.size());
	}
	
	/**
	 * Returns false only if the list is null, which the constructor prevents. Otherwise the
	 * message is appended at the end.
	 */
	public boolean addOneComment(ChatMessage comment) {
		if (comments == null) {
            return false;
		}

		comments.add(comment);
		return true;
	}
}
