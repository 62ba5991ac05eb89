/*
 * Mediates marketing content that has no view. It parses a model that carries only a content_id,
 * reports the content as loaded without building anything, and hands management to
 * BillboardManagementService instead of an activity. hasContentReady always returns true, and
 * displayContent and hideContent do nothing, so the content waits on nothing before it is managed.
 */
package com.peltabex.android.marketing.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

import java.io.IOException;

public class NoViewContentMediator extends PeltabexContentMediator<NoViewContentMediator.Model>
{
    public static final String LOG_TAG = NoViewContentMediator.class.getSimpleName();
    public static final String CONTENT_PROVIDER = "no_view";

    NoViewContentMediator() {
    }

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    public Model buildContentModel(MarketingContent<Model> content, MarketingContentActions.MarketingContentActionContext actionContext, JsonObject contentJson) {
        // A JSON syntax error yields a null model and is logged, as in the WebView mediator.
        Model model = null;
        try {
            // Model.from turns JSON syntax errors into IOException, so they end up in this catch.
            // Any other runtime exception is not caught here.
            model = Model.from(contentJson, actionContext.mGson);
        }catch(IOException e) {
            actionContext.mLogger.e(LOG_TAG, "Failed to parse content model", e);
        }
        return model;
    }

    @Override
    public View buildContentView(MarketingContent<Model> content, MarketingContentActions.MarketingContentActionContext actionContext) {
        // Marks the content loaded on the bus at once, because no view has to finish loading; the
        // null return stands for the absent view.
        content.markLoaded(actionContext.mBus);
        return null;
    }

    @Override
    public boolean hasContentReady(MarketingContent<Model> content) {
        return true;
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters parameters, MarketingContent<Model> content, Context context) {
        // Starts the headless service, which stores the model's content id as consumed and runs
        // the content_attached actions on a first delivery. The attach parameters are not used.
        BillboardManagementService.start(content, context);
    }

    @Override
    public void displayContent(MarketingContent<Model> content, FragmentManager fragmentManager, BillboardFragment billboardFragment) {
        // NO POINT IN DISPLAYING CONTENT FOR HEADLESS CONTENT
    }

    @Override
    public void hideContent(MarketingContent<Model> content, FragmentManager fragmentManager, BillboardFragment billboardFragment) {
        // NO POINT IN HIDING CONTENT FOR HEADLESS CONTENT
    }

    /**
     * Gson model with content_id as its only field; the service reads that field through
     * HasContentId.
     */
    static class Model implements HasContentId {

        @Expose
        @SerializedName("content_id")
        String contentId;

        @Override
        public String getContentID() {
            return contentId;
        }

        /**
         * Converts Gson's JsonSyntaxException into the checked IOException that buildContentModel
         * catches and logs.
         */
        static Model from(JsonElement json, Gson gson) throws IOException {
            try {
                return gson.fromJson(json, Model.class);
            } catch (JsonSyntaxException e) {
                throw new IOException(e);
            }
        }
    }

}
