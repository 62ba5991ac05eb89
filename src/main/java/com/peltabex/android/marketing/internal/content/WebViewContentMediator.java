/*
 * Base mediator for content shown in a WebView inside a BillboardFragment. buildContentView
 * inflates a layout looked up by resource name, wires the close button to the content_dismissed
 * actions, and loads the model's template URL through a client that each subclass supplies.
 * startManagement launches BillboardManagementActivity. displayContent puts the built view into
 * the fragment and shows it, and hideContent empties the container and destroys that view's
 * WebView. The presentation style and the dialog dimensions are read from the parsed
 * MarketingContentModel.
 */
package com.peltabex.android.marketing.internal.content;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public abstract class WebViewContentMediator extends PeltabexContentMediator<MarketingContentModel> {
    /**
     *  Name of the layout to be used to build content views.
     */
    static final String LAYOUT_CONTENT_VIEW = "peltabex_marketing_content_view";

    /**
     * ID of button to dismiss the content view.
     */
    static final String IDENTIFIER_CLOSE_BUTTON = "peltabex_marketing_content_view_close_button";

    /**
     * ID of WebView used to display the Peltabex rendered content view.
     */
    static final String IDENTIFIER_WEB_VIEW = "peltabex_marketing_content_view_web_view";

    /**
     * Provider key declared here, while getContentProvider stays abstract so that each subclass
     * returns its own value.
     */
    public static final String CONTENT_PROVIDER = "peltabex";

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    WebViewContentMediator() {
    }

    @Override
    public abstract String getContentProvider();

    @Override
    public MarketingContentModel buildContentModel(MarketingContent<MarketingContentModel> content, MarketingContentActions.MarketingContentActionContext actionContext, JsonObject contentJson)
    {
        MarketingContentModel contentModel = null;
        try {
            // A parse failure arrives here as an IOException. It is logged under the fixed tag
            // "Peltabex" and a null model is returned instead of propagating.
            contentModel = MarketingContentModel.from(contentJson, actionContext.mGson);
        } catch (IOException e) {
            actionContext.mLogger.e("Peltabex", "Failed to parse content model", e);
        }
        return contentModel;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View buildContentView(final MarketingContent<MarketingContentModel> content, final MarketingContentActions.MarketingContentActionContext actionContext) {
        Resources resources = actionContext.mPeltabex.getResources();
        // Resources are found by name in the host package, so the layout and both ids must exist
        // in the app's resources. getIdentifier returns 0 for a missing name.
        int layoutId = resources.getIdentifier(LAYOUT_CONTENT_VIEW, "layout", actionContext.mPeltabex.getPackageName());
        // Inflated without a parent, so the caller sets the layout params when it adds the view;
        // displayContent uses MATCH_PARENT for both.
        View view = LayoutInflater.from(actionContext.mPeltabex).inflate(layoutId, null);

        int closeButtonId = resources.getIdentifier(IDENTIFIER_CLOSE_BUTTON, "id", actionContext.mPeltabex.getPackageName());
        ImageView closeButtonView = (ImageView) view.findViewById(closeButtonId);
        // The close button runs content_dismissed on every tap, while the back-press handler in
        // displayContent runs it at most once.
        closeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.executeActions("content_dismissed");
            }
        });

        // One connector is built per content view and handed to the subclass's client factory.
        final UserAttributeConnector userAttributeConnector = new UserAttributeConnector(actionContext);

        int webViewId = resources.getIdentifier(IDENTIFIER_WEB_VIEW, "id", actionContext.mPeltabex.getPackageName());
        WebView webView = (WebView) view.findViewById(webViewId);
        // JavaScript is enabled for the loaded template; the SetJavaScriptEnabled lint suppression
        // on this method covers this call.
        webView.getSettings().setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21; on older versions the WebView's own default
        // applies. A secure page may not load plain HTTP scripts or resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // A transparent background lets whatever lies behind the view show through wherever the
        // page draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The client is attached before loadUrl so that it also handles the first page load.
        webView.setWebViewClient(createWebView(content, actionContext, userAttributeConnector));
        webView.loadUrl(content.getContentModel().getTemplateUrl());
        return view;
    }

    @Override
    public boolean hasContentReady(MarketingContent<MarketingContentModel> content) {
        return true;
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters parameters, MarketingContent<MarketingContentModel> content, Context context) {
        BillboardManagementActivity.start(parameters, content, context);
    }

    @Override
    public void displayContent(final MarketingContent<MarketingContentModel> content, FragmentManager fragmentManager, BillboardFragment billboardFragment) {
        // Set up the fragment to dismiss the billboard when the user presses back.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View contentView = content.getContentView();
        billboardFragment.getContentViewContainer().addView(contentView, layoutParams);
        // The handler consumes every back press by returning true. mIsDismissed makes
        // content_dismissed run at most once for each handler set by displayContent.
        billboardFragment.setBackPressHandler(new BillboardFragment.BackPressHandler() {
            private boolean mIsDismissed = false;
            @Override
            public boolean onBackPress() {
                if (!mIsDismissed) {
                    content.executeActions("content_dismissed");
                    mIsDismissed = true;
                }
                return true;
            }
        });
        // Shown only if not yet added, because adding a fragment that is already added throws
        // IllegalStateException.
        if (!billboardFragment.isAdded()) {
            billboardFragment.show(fragmentManager, null);
        }
        // Runs after the view is in the container and the show has been requested; the show
        // transaction itself is committed asynchronously.
        content.executeActions("content_displayed");
    }

    @Override
    public void hideContent(MarketingContent<MarketingContentModel> content, FragmentManager fragmentManager, BillboardFragment billboardFragment) {
        // Empties the container first, then finds the WebView in the content view by the same
        // resource name, this time through the fragment's resources and its activity's package,
        // and destroys it.
        billboardFragment.getContentViewContainer().removeAllViews();
        View contentView = content.getContentView();
        int webViewId = billboardFragment.getResources().getIdentifier(IDENTIFIER_WEB_VIEW, "id", billboardFragment.getActivity().getPackageName());
        WebView webView = (WebView) contentView.findViewById(webViewId);
        webView.destroy();
    }

    @Override
    public PeltabexBillboard.PresentationStyle getPresentationStyle(MarketingContent<MarketingContentModel> content) {
        // Maps the style string: "dialog" gives Dialog, "fullscreen" and "fullscreen_hide" both
        // give Fullscreen_Hide, "fullscreen_under" gives Fullscreen_Under, and null or any other
        // value gives None.
        String style = content.getContentModel().getPresentationStyle();
        if ("dialog".equals(style)) {
            return PeltabexBillboard.PresentationStyle.Dialog;
        } else if ("fullscreen".equals(style) || "fullscreen_hide".equals(style)) {
            return PeltabexBillboard.PresentationStyle.Fullscreen_Hide;
        } else if ("fullscreen_under".equals(style)) {
            return PeltabexBillboard.PresentationStyle.Fullscreen_Under;
        } else {
            return PeltabexBillboard.PresentationStyle.None;
        }
    }

    @Override
    public Set<PeltabexBillboard.Dimensions> getDimensions(MarketingContent<MarketingContentModel> content) {
        // Only orientations with positive width and height are included. For example, portrait
        // 300x400 with landscape 0x200 yields one Portrait entry. With no dialog layouts the set
        // is empty, not null.
        Set<PeltabexBillboard.Dimensions> supportedLayouts = new HashSet<>();
        MarketingContentModel.Presentation.DialogLayout dialogLayout = content.getContentModel().getDialogLayouts();
        if (dialogLayout != null) {
            if (dialogLayout.portrait != null && dialogLayout.portrait.w > 0 && dialogLayout.portrait.h > 0) {
                supportedLayouts.add(new PeltabexBillboard.Dimensions(PeltabexBillboard.Dimensions.LayoutOrientation.Portrait, dialogLayout.portrait.w, dialogLayout.portrait.h));
            }
            if (dialogLayout.landscape != null && dialogLayout.landscape.w > 0 && dialogLayout.landscape.h > 0) {
                supportedLayouts.add(new PeltabexBillboard.Dimensions(PeltabexBillboard.Dimensions.LayoutOrientation.Landscape, dialogLayout.landscape.w, dialogLayout.landscape.h));
            }
        }
        return supportedLayouts;
    }

    /**
     * Subclasses supply the WebViewClient, which receives the content, the action context and the
     * connector built for this view.
     */
    abstract BaseWebViewClient createWebView(MarketingContent<MarketingContentModel> content, MarketingContentActions.MarketingContentActionContext actionContext, UserAttributeConnector userAttributeConnector);
}
