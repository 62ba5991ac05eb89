package com.peltabex.android.marketing.internal.billboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.internal.util.PreferencesHelper;
import com.peltabex.android.marketing.internal.content.HasContentId;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import javax.inject.Inject;

/**
 * Service responsible for handling management operations for {@link Billboard}
 * using {@link MarketingContentStore}.
 */
public class BillboardManagementService extends Service {
    /**
     * Tag for every debug line this service writes through the Peltabex logger.
     */
    private static final String LOG_TAG = BillboardManagementService.class.getSimpleName();

    /** Intent argument key for marketing content id. */
    static final String INTENT_EXTRA_MARKETING_CONTENT_ID = "marketingContentId";
    /** The key for storing the consumed_content_id in the PreferencesHelper **/
    public static final String CONSUMED_CONTENT_ID = "consumed.content_id";

    /**
     * Left null when the marketing extension is absent, because onCreate then skips injection and
     * stops the service.
     */
    @Inject
    MarketingContentStore mContentStore;

    @Inject
    PeltabexContext mPeltabex;

    /**
     * Content and billboard of the latest start command; one service instance manages one content
     * at a time.
     */
    private MarketingContent mContent = null;
    private Billboard mBillboard = null;

    /**
     * Start the {@link BillboardManagementService} for the provided marketing content.
     *
     * @param content The marketing content being managed.
     * @param context The context used to start the service.
     */
    public static void start(MarketingContent<?> content, Context context) {
        // The application context keeps the intent from holding on to a short-lived caller such as
        // an activity.
        Intent intent = new Intent(context.getApplicationContext(), BillboardManagementService.class)
                .putExtra(INTENT_EXTRA_MARKETING_CONTENT_ID, content.getId());
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection and bus registration only run when the marketing extension is present;
        // otherwise both injected fields stay null and the service stops itself.
        PeltabexMarketingExtension extension = (PeltabexMarketingExtension) Peltabex.createContext(this)
                .getPeltabexExtension("com.peltabex.extension.marketing");
        if (extension != null) {
            extension.getComponent().inject(this);
            mPeltabex.getCoreComponent().bus().register(this);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays START_NOT_STICKY when injection never ran or the id is empty, so the system does
        // not restart the service for those starts.
        int result = START_NOT_STICKY;
        String marketingContentId = intent.getStringExtra(INTENT_EXTRA_MARKETING_CONTENT_ID);
        if (mPeltabex != null) {
            mPeltabex.getLogger().d(LOG_TAG, "onBind service=" + this + " marketingContentId=" + marketingContentId);
            if (!TextUtils.isEmpty(marketingContentId)) {
                MarketingContent content = mContentStore.get(marketingContentId);
                if (content != null) {
                    mContent = content;
                    mBillboard = content.getBoundBillboard();
                    if (content.getContentModel() instanceof HasContentId) {
                        HasContentId contentModel = (HasContentId) content.getContentModel();
                        PreferencesHelper.putString(mPeltabex, CONSUMED_CONTENT_ID, contentModel.getContentID());
                    }
                    // On a redelivered intent the content was already attached before the process
                    // died, so "content_attached" is not run a second time.
                    if ((flags & START_FLAG_REDELIVERY) == 0) {
                        content.executeActions("content_attached");
                    }
                } else {
                    stopSelf();
                }
                // Also set when the content is missing from the store, so the intent is
                // redelivered after a restart even though stopSelf was just called.
                result = START_REDELIVER_INTENT;
            } else {
                // Invalid marketing content id, stop self.
                stopSelf();
            }
        }
        return result;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The fields are cleared before onDetach runs, so anything the detach triggers sees this
        // service as no longer bound to the content.
        Billboard billboard = mBillboard;
        if (billboard != null) {
            mPeltabex.getLogger().d(LOG_TAG, "Detach billboard service=" + this + " scope=" + billboard.getScope());
            mContent = null;
            mBillboard = null;
            billboard.getHandler().onDetach();
            mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        }
        // onDestroy can run when onCreate stopped early without injection, so the null check
        // avoids unregistering a bus that was never registered.
        if (mPeltabex != null) {
            mPeltabex.getCoreComponent().bus().unregister(this);
            mPeltabex.getLogger().d(LOG_TAG, "onDestroy service=" + this);
        }
        super.onDestroy();
    }


    /**
     * Otto delivers bus events here for any content id; handle() filters to the managed content.
     */
    @Subscribe
    public void handleActionEvent(MarketingContentActions.DetachEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DetachEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DestroyEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DestroyEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    /**
     * Detach events for other content are ignored, so a single service instance only stops for its
     * own content.
     */
    private void handle(MarketingContentActions.DetachEvent event) {
        // Stop service when the current content is being detached.
        MarketingContent content = mContent;
        if (content != null && content.getId().equals(event.mId)) {
            stopSelf();
        }
    }

    /**
     * The store entry is removed for any destroyed id, even when it is not the content this
     * service manages.
     */
    private void handle(MarketingContentActions.DestroyEvent event) {
        mContentStore.remove(event.mId);
        // Only a model that implements HasContentId has a consumed id, as in onStartCommand.
        HasContentId model = mContent != null && mContent.getContentModel() instanceof HasContentId ? (HasContentId) mContent.getContentModel() : null;
        String consumed = PreferencesHelper.getString(mPeltabex, CONSUMED_CONTENT_ID, null);
        // The consumed id is cleared only when this content is destroyed and the id still matches
        // it, so an id written by a newer content survives.
        if (model != null && mContent.getId().equals(event.mId) && model.getContentID() != null  && model.getContentID().equals(consumed)) {
            PreferencesHelper.clear(mPeltabex, CONSUMED_CONTENT_ID);
        }

        MarketingContent content = mContent;
        if (content != null && content.getId().equals(event.mId)) {
            stopSelf();
        }
    }
}
