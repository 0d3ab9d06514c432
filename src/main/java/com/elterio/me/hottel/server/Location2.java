/*
 * Gson model of one location with its key, title, category, type code, weather value, temperature
 * and hero images. The type code alone drives the three is- checks. Two getters choose a hero
 * image, either by a 1-based day number or at random.
 */
package com.elterio.me.hottel.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Random;

public class Location2 {

    @Expose
    @SerializedName(value = "key")
    private String key;

    @Expose
    @SerializedName(value = "text")
    private String title;

    @Expose
    @SerializedName(value = "cate")
    private String category;

    @Expose
    @SerializedName(value = "type")
    private int type; // 1=hotel, -1=choice, -2=near

    @Expose
    @SerializedName(value = "weather")
    private int weather;

    @Expose
    @SerializedName(value = "celsius")
    private double celsius;

    @Expose
    @SerializedName(value = "img")
    private ArrayList<String> heroImages;

    public String getCategory() {
        return category;
    }

    public double getCelsius() {
        return celsius;
    }

    /**
     * Day is 1-based, and a day past the end of the list falls back to day 1; with three images,
     * for example, day 5 returns the first.
     */
    public String getHeroImage(int day) {
        if (heroImages.size() < day) {
            day = 1;
        }
        return heroImages.get(day - 1);
    }

    /**
     * Picks a uniformly random index; with an empty list Random.nextInt(0) throws
     * IllegalArgumentException.
     */
    public String getHeroImage(Random random) {
        int idx = random.nextInt(heroImages.size());
        return heroImages.get(idx);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getType2() {
        return type;
    }

    public int getWeather() {
        return weather;
    }

    public boolean isChoice() {
        return type == -1;
    }

    public boolean isHottel() {
        return type == 1;
    }

    public boolean isNear() {
        return type == -2;
    }
}
