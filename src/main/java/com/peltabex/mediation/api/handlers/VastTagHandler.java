/*
 * Turns the VAST parts of a server response into cache settings and parsed ad bodies.
 * handleResponse stores the cache config and priority list on the VastCacheManager. onPostHandle
 * first records each VAST provider's timeouts, byte size limits and schema-validation flag from
 * the adapter configs. It then builds a ModelParsingInfo for each parameter set that belongs to a
 * known VAST provider and has a script, reports each one as received, and hands the list to a
 * VastTagParserTask. The parser calls back into onTagParsed, which forwards objects to the
 * VastContentManager, or into onParsingError, which reports the failure to the cache manager.
 */
package com.peltabex.mediation.api.handlers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.caching.vast.CacheableVastObjectFactory;
import com.peltabex.mediation.caching.vast.ModelParsingInfo;
import com.peltabex.mediation.caching.vast.VastTagParserTask;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VastTagHandler implements ResponseHandler, VastTagParserTask.Listener {
	private static final String TAG = "VastTagHandler";

	/**
	 * Both sets are only ever added to, so provider IDs marked in earlier responses still count in
	 * later onPostHandle calls.
	 */
	private Set<Integer> vastProviderIds = new HashSet<>();
	private Set<Integer> providerIdsThatShouldValidateSchema = new HashSet<>();

	@NonNull
	public final VastCacheManager vastCacheManager;
	@NonNull
	public final VastContentManager vastContentManager;

	@NonNull
	private final ActivityProvider mActivityProvider;
	@NonNull
	private final API mApi;
	@NonNull
	private final ISessionTimestampProvider mSessionTimestampProvider;

	public VastTagHandler(@NonNull ActivityProvider activityProvider, @NonNull VastCacheManager vastCacheManager,
			@NonNull VastContentManager vastContentManager,
			@NonNull API api, @NonNull ISessionTimestampProvider sessionTimestampProvider) {
		mActivityProvider = activityProvider;
		this.vastCacheManager = vastCacheManager;
		mApi = api;
		mSessionTimestampProvider = sessionTimestampProvider;
		this.vastContentManager = vastContentManager;
	}

	@Override
	public boolean handleResponse(@NonNull Response response) {
		boolean handledMessage = false;

		if (response.vastCacheConfig != null) {
			vastCacheManager.setVastCacheConfig(response.vastCacheConfig);
			handledMessage = true;
		}

		if (response.vastPriorityList != null) {
			vastCacheManager.setPriorityList(response.vastPriorityList);
			handledMessage = true;
		}

		return handledMessage;
	}

	@Override
	public void onPostHandle(@NonNull Response response) {

		// A null or empty configs array skips this setup, yet IDs stored from earlier responses
		// still select parameters below.
		if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
			for (AdAdapterConfig adConfig : response.adAdapterConfigs) {
				if (adConfig.isVast) {
					vastProviderIds.add(adConfig.getId());
					if (adConfig.shouldValidateSchema) {
						providerIdsThatShouldValidateSchema.add(adConfig.getId());
					}
					vastCacheManager.setProviderDownloadTimeLimit(adConfig.getId(), adConfig.vastCacheTimeout);
					vastCacheManager.setProviderWrapperTimeLimit(adConfig.getId(), adConfig.vastWrapperTimeout);

					// sizes are given in megabytes
					Long maxVastFileSizeWifi = null;
					// Sizes arrive as megabyte strings and become bytes by multiplying by
					// 1,000,000, so "2.5" gives 2500000. A null, empty or non-numeric value throws
					// inside the try and leaves the limit null.
					try {
						float maxFileSize = Float.parseFloat(adConfig.maxVastFileSize);
						maxVastFileSizeWifi = (long) (maxFileSize * 1E06F);
					} catch (Exception e) {
						// fall through
					}

					Long maxVastFileSizeCellular = null;
					// The cellular limit is converted the same way and falls back to null on its
					// own, independent of the Wi-Fi result.
					try {
						float maxFileSize = Float.parseFloat(adConfig.maxVastFileSizeCellular);
						maxVastFileSizeCellular = (long) (maxFileSize * 1E06F);
					} catch (Exception e) {
						// fall through
					}

					vastCacheManager.setProviderMaxFileSizes(adConfig.getId(), maxVastFileSizeWifi,
							maxVastFileSizeCellular);
				}
			}
		}


		List<ModelParsingInfo> cacheInfoList = new ArrayList<>();

		for (AdAdapterParameters adParams : response.adAdapterParameters) {
			// Parsing work is created only for providers marked as VAST, and only when a script
			// value is present.
			if (vastProviderIds.contains(adParams.id)) {
				String vastXmlOrWrapperUrl = adParams.values.get("script");
				if (vastXmlOrWrapperUrl != null) {
					int[] zoneIds = adParams.zoneIds;

					String serveId = adParams.values.get("serve_id");

					Integer campaignId = null;
					// Integer.parseInt throws NumberFormatException for null as well, so a missing
					// or non-numeric campaign_id or ttl_s stays null.
					try {
						campaignId = Integer.parseInt(adParams.values.get("campaign_id"));
					} catch (NumberFormatException e) {
						//Do nothing.
					}

					Integer ttl = null;
					try {
						ttl = Integer.parseInt(adParams.values.get("ttl_s"));
					} catch (NumberFormatException e) {
						//Do nothing.
					}
					boolean validateSchemaForThisVastTag =
							providerIdsThatShouldValidateSchema.contains(adParams.id);

					long providerWrapperTimeLimit =
							vastCacheManager.getProviderWrapperTimeLimit(adParams.id);

					// Only the exact string "1" marks the tag as a postroll add-on; a missing or
					// different value gives false.
					boolean isAddOn = "1".equals(adParams.values.get("postroll"));

					String endCardScript = adParams.endCard.get("script");
					String vastCtaUrl = adParams.values.get("cta");
					// Unlike the other optional numbers, a missing or non-numeric cb_ms is kept as
					// Integer.MIN_VALUE rather than null.
					int cbMs = Integer.MIN_VALUE;
					try {
						String cbMsString = adParams.values.get("cb_ms");
						cbMs = Integer.parseInt(cbMsString);
					} catch (NumberFormatException ex) {
						// fall through
					}

					ModelParsingInfo parsingInfo = new ModelParsingInfo(adParams.id, vastXmlOrWrapperUrl,
							validateSchemaForThisVastTag,
							serveId, campaignId, ttl, isAddOn, endCardScript, vastCtaUrl,
							cbMs, providerWrapperTimeLimit, zoneIds);
					cacheInfoList.add(parsingInfo);
					// The elapsed value is in milliseconds since the session timestamp, e.g. 1500
					// when the session began 1.5 s earlier; a null zoneIds array is joined as an
					// empty array.
					mApi.reportAdBodyReceived(adParams.id, serveId, campaignId,
							StringUtil.join(zoneIds != null ? zoneIds : new int[0], ","),
							new Date().getTime() - mSessionTimestampProvider.getSessionTimestampMS(), null);
				}
			}
		}

		// doInBackground is called directly, so the parse runs on the thread that invoked
		// onPostHandle.
		if (cacheInfoList.size() > 0) {
			Context context = mActivityProvider.get();
			VastTagParserTask parser = new VastTagParserTask(context,
					new CacheableVastObjectFactory(new DefaultMediaPicker(context)), this);
			parser.doInBackground(cacheInfoList);
		}
	}

	@Override
	public void onTagParsed(CacheableVastObject cacheableVastObject) {
		// Each parsed tag goes straight to the content manager; this handler keeps no copy.
		vastContentManager.onNewAdBodyReceived(cacheableVastObject);
	}

	@Override
	public void onParsingError(int vastError, int responseCode, ModelParsingInfo info) {
		// A URL is reported only when the script text passes URLUtil's check; inline XML gives
		// null.
		URL url = null;
		try {
			url = URLUtil.isValidUrl(info.xmlOrUrl) ? new URL(info.xmlOrUrl) : null;
		} catch (MalformedURLException e) {
			// fall through
		}
		vastCacheManager.onVastProcessingError(info.providerId,
				vastError, responseCode, url, info.campaignId, info.serveId);
		FuseLog.w(TAG, "Vast parsing error: " + vastError + " " + info);
	}
}
