/*
 * Holds the Gson-bound fields for one mediated content entry: its id, ad zone, browser flag and
 * trigger names. from() turns a JsonSyntaxException into an IOException, so callers such as the
 * mediator handle a single checked exception type. Fields missing from the JSON keep their Java
 * defaults, so useInAppBrowser is false and the trigger names are null; the mediator falls back to
 * "content_dismissed" when the reward trigger is null or empty.
 */
package com.peltabex.android.mediation.internal.content;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peltabex.android.marketing.internal.content.HasContentId;

import java.io.IOException;

public final class MediationContentModel implements HasContentId {
    @SerializedName("content_id")
    @Expose
    String contentId;

    @SerializedName("zone")
    @Expose
    String zone;

    @SerializedName("use_in_app_browser")
    @Expose
    boolean useInAppBrowser;

    @SerializedName("trigger_content_dismissed_with_reward")
    @Expose
    String triggerContentDismissedWithReward;

    @SerializedName("trigger_content_clicked")
    @Expose
    String triggerContentClicked;

    static MediationContentModel from(JsonElement json, Gson gson) throws IOException {
        try {
            return gson.fromJson(json, MediationContentModel.class);
        } catch (JsonSyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Package-private no-argument constructor, so fields keep their defaults when Gson builds an
     * instance and the key is absent.
     */
    MediationContentModel() {
    }

    @Override
    public String getContentID() { return contentId; }

    String getZone() { return zone; }

    boolean getUseInAppBrowser() { return useInAppBrowser; }

    public String getTriggerContentDismissedWithReward() {return triggerContentDismissedWithReward;}

    public String getTriggerContentClicked() {return triggerContentClicked;}
}
