package com.dorvanor.conference.jollibee.models;

import com.google.firebase.database.PropertyName;

/**
 * One entry of an event's features list: {key, title, order}. The key names the drawer item
 * (ThemeUtil.DRAWER_*), the title is its text and the order its place in the drawer.
 */
public class FeaturesObject {

    private String featureKey;
    private String featureTitle;
    private Long order;

    public FeaturesObject() {
    }

    @PropertyName("key")
    public String getFeatureKey() {
        return featureKey;
    }

    @PropertyName("key")
    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    @PropertyName("title")
    public String getFeatureTitle() {
        return featureTitle;
    }

    @PropertyName("title")
    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }
}
