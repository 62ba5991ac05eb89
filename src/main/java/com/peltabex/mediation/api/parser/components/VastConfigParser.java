/*
 * Extracts two VAST settings from the XML: a priority list of ad adapter identifiers from the
 * vast_precache attribute of zone_config, and a video expiry in days from the bootstrap vastconfig
 * element. The two reads sit in separate try blocks, so an XPath failure in one still lets the
 * other run.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.ads.AdAdapterIdentifier;
import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handles parsing out the VAST configuration information from the XML response.
 */
public class VastConfigParser extends ResponseParser.Component {
	private static final String TAG = "ResponseParser.Component." + VastConfigParser.class.getSimpleName();

	private XPathExpression xPathExpression;
	private XPathExpression xPathZoneConfig;

    public VastConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

	@Override
	protected void compileExpressions() throws XPathExpressionException {
		xPathExpression = mXPath.compile("/xml/bootstrap/vastconfig/@vastVideoExpiry");
		xPathZoneConfig = mXPath.compile("/xml/zone_config");
	}

    @Override
    public void parse(@NonNull Document data, @NonNull ResponseBuilder builder) {
        try {
            Node zoneConfig = (Node) xPathZoneConfig.evaluate(data, XPathConstants.NODE);
            if (zoneConfig != null) {
                String vastPriorityList = (String) getAttributes(zoneConfig).get("vast_precache");
                if (vastPriorityList != null) {
                    // The attribute is split on commas, so "a,b" gives two candidates. An
                    // identifier that fails to construct is logged and left out, so the list can
                    // be shorter than ids.
                    String[] ids = vastPriorityList.split(",");
                    ArrayList<AdAdapterIdentifier> priorityList = new ArrayList<>(ids.length);
                    for (int i = 0; i < ids.length; i++) {
                        String id = ids[i];
                        try {
                            AdAdapterIdentifier identifier = new AdAdapterIdentifier(id);
                            priorityList.add(identifier);
                        } catch (Exception e) {
                            FuseLog.e(TAG, "Could not parse ad adapter identifier: " + id);
                        }
                    }
                    builder.setVastPriorityList(priorityList.toArray(new AdAdapterIdentifier[]{}));
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VAST priority list");
        }

        try {
            // NUMBER evaluation yields a Double, which is NaN when the attribute is absent. NaN's
            // intValue is 0, so the positive check skips it, and a value such as 7.9 is truncated
            // to 7.
            Number number = (Number) xPathExpression.evaluate(data, XPathConstants.NUMBER);
            if (number != null && number.intValue() > 0) {
                builder.setVastExpiryDays(number.intValue());
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse VastConfigParser", e);
        }
    }
}
