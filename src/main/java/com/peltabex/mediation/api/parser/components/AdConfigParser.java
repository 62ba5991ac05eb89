/*
 * Reads the ad_config element of the bootstrap XML and copies its auto-load flags, concurrent load
 * counts and VAST cache settings into a ResponseBuilder. parse depends on compileExpressions
 * having set the expression first. It walks ad_config's direct children and sends each known
 * element name to a helper, skipping any other names. Number format errors are caught inside the
 * helpers, so one bad value does not stop the other sections from being parsed.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.caching.VastCacheConfig;
import com.peltabex.mediation.log.FuseLog;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the ad config section of the bootstrap response.
 */
public class AdConfigParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + AdConfigParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public AdConfigParser(@NonNull XPath xPath) {
        super(xPath);
    }

    @Override
    protected void compileExpressions() throws XPathExpressionException {
        xPathExpression = mXPath.compile("/xml/bootstrap/ad_config");
    }

    @Override
    public void parse(@NonNull Document data, @NonNull ResponseBuilder builder) {
        try {
            // NODE evaluation yields the first matching ad_config element, or null when the
            // response has none; in that case the builder is left untouched.
            Node adConfigNode = (Node) xPathExpression.evaluate(data, XPathConstants.NODE);
            if (adConfigNode != null) {
                NodeList children = adConfigNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child.getNodeName().equals("auto_load")) {
                        parseAutoLoad(child, builder);
                    } else if (child.getNodeName().equals("load")) {
                        parseLoad(child, builder);
                    } else if (child.getNodeName().equals("vast")) {
                        // Only cache children of vast are read; if several appear, each is parsed
                        // and passed to the builder in document order.
                        NodeList vastChildren = child.getChildNodes();
                        for(int j = 0; j< vastChildren.getLength(); j++) {
                            Node vastNode = vastChildren.item(j);
                            if (vastNode.getNodeName().equals("cache")) {
                                parseVastConfig(vastNode, builder);
                            }
                        }
                    }
                }
            }
        } catch (XPathExpressionException e) {
            FuseLog.e(TAG, "Could not parse " + AdConfigParser.class.getSimpleName(), e);
        }
    }

    /**
     * Builds one VastCacheConfig from the cache element's children, passing null for any setting
     * missing from the XML. A single non-numeric value throws NumberFormatException, which skips
     * the builder call entirely, so this element then sets no VAST cache config at all.
     */
    private void parseVastConfig(Node vastNode, ResponseBuilder builder) {
        if (vastNode != null) {
            Integer defaultAdMax = null;
            Integer ttl = null;
            Integer defaultAdMaxCell = null;
            Integer defaultAdMaxWifi = null;
            Float minFreeDiskSpacePercentage = null;
            Long onDemandProtectMS = null;
            Integer onDemandLoadPerZoneLimit = null;

            try {
                if (vastNode.hasChildNodes()) {
                    NodeList vastConfigNodes = vastNode.getChildNodes();
                    Node configNode = vastNode.getFirstChild();
                    while(configNode != null){
                        // Text and comment nodes between elements fail the element-type check and
                        // are skipped.
                        if(configNode.getNodeType() == Node.ELEMENT_NODE) {
                            String nodeType = configNode.getNodeName();
                            if (nodeType.equals("num_ads")) {
                                // num_ads children are matched by name alone; text nodes fall
                                // through both comparisons. For example,
                                // <cell>3</cell><wifi>5</wifi> gives 3 for cell and 5 for wifi.
                                Node child = configNode.getFirstChild();
                                while(child != null) {
                                    if (child.getNodeName().equals("cell")) {
                                        defaultAdMaxCell = Integer.parseInt(child.getTextContent());
                                    } else if (child.getNodeName().equals("wifi")) {
                                        defaultAdMaxWifi = Integer.parseInt(child.getTextContent());
                                    }
                                    child = child.getNextSibling();
                                }
                            } else if (nodeType.equals("size")) {
                                // Integer.parseInt does not trim, so text such as " 5" throws and
                                // drops the whole cache config; Float.parseFloat for disk_pressure
                                // does trim.
                                defaultAdMax = Integer.parseInt(configNode.getTextContent());
                            } else if(nodeType.equals("ttl_s")) {
                                ttl = Integer.parseInt(configNode.getTextContent());
                            } else if(nodeType.equals("disk_pressure")) {
                                minFreeDiskSpacePercentage = Float.parseFloat(configNode.getTextContent());
                            } else if(nodeType.equals("on_demand_protect_ms")) {
                                onDemandProtectMS = Long.parseLong(configNode.getTextContent());
                            } else if(nodeType.equals("max_on_demand_per_zone")) {
                                onDemandLoadPerZoneLimit = Integer.parseInt(configNode.getTextContent());
                            }
                        }
                        configNode = configNode.getNextSibling();
                    }
                }


                VastCacheConfig vastCacheConfig = new VastCacheConfig(defaultAdMaxCell, defaultAdMaxWifi,
                        defaultAdMax, ttl, minFreeDiskSpacePercentage,
                        onDemandProtectMS, onDemandLoadPerZoneLimit);
                builder.setVastCacheConfig(vastCacheConfig);
            } catch (NumberFormatException nfe) {
                // NOP
            }
        }
    }

    /**
     * Each flag is set only when getChildValues yields a value for it. "1" gives true, and any
     * other text, including "true", gives false.
     */
    private void parseAutoLoad(Node autoloadNode, ResponseBuilder builder) {
        if (autoloadNode != null) {
            HashMap<String, String> childValues = getChildValues(autoloadNode);

            String onStart = childValues.get("on_start");
            if (onStart != null) {
                boolean autoloadOnStart = onStart.equals("1");
                builder.setAutoloadOnStart(autoloadOnStart);
            }
            String onAdClose = childValues.get("on_ad_close");
            if (onAdClose != null) {
                boolean autoloadOnAdClose = onAdClose.equals("1");
                builder.setAutoloadOnAdClose(autoloadOnAdClose);
            }
        }
    }

    /**
     * Unlike the VAST helper, this always calls both setters, passing null for counts that are
     * missing or empty. If a value is non-numeric, parsing stops there, but a wifi count read
     * before a bad cell value is still passed on. With several num_providers elements, later
     * values replace earlier ones.
     */
    private void parseLoad(Node loadNode, ResponseBuilder builder) {
        if (loadNode != null) {
            Integer num_providers_load_wifi = null;
            Integer num_providers_load_cell = null;

            try {
                if (loadNode.hasChildNodes()) {
                    NodeList numProvidersNodes = loadNode.getChildNodes();
                    for (int i = 0; i < numProvidersNodes.getLength(); i++) {
                        Node child = numProvidersNodes.item(i);
                        if (child.getNodeName().equals("num_providers")) {
                            HashMap<String, String> numProviderValues = getChildValues(child);
                            String wifi = numProviderValues.get("wifi");
                            if (wifi != null && wifi.length()>0) {
                                num_providers_load_wifi = Integer.parseInt(wifi);
                            }
                            String cell = numProviderValues.get("cell");
                            if (cell != null && cell.length()>0) {
                                num_providers_load_cell = Integer.parseInt(cell);
                            }
                        }
                    }
                }
            } catch (NumberFormatException nfe) {
                // NOP
            }

            builder.setNumConcurrentLoadsWifi(num_providers_load_wifi);
            builder.setNumConcurrentLoadsCell(num_providers_load_cell);
        }
    }
}
