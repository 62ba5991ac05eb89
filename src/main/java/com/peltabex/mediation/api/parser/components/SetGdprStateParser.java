/*
 * Reads the integer state attribute of the bootstrap's set_gdpr_state element and stores it on the
 * ResponseBuilder. When the element is absent nothing is set; a missing or non-numeric attribute
 * is logged and skipped.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SetGdprStateParser extends ResponseParser.Component {
	private static final String TAG = "ResponseParser.Component." + SetGdprStateParser.class.getSimpleName();

	private XPathExpression xPathExpression;

	public SetGdprStateParser(@NonNull XPath xPath) {
		super(xPath);
	}

	@Override
	protected void compileExpressions() throws XPathExpressionException {
		xPathExpression = mXPath.compile("/xml/bootstrap/set_gdpr_state");
	}

	@Override
	public void parse(@NonNull Document data, @NonNull ResponseBuilder builder) {
		try {
			Node setGdprNode = (Node) xPathExpression.evaluate(data, XPathConstants.NODE);
			if (setGdprNode != null) {
				// parseInt rejects null too, so a missing state attribute lands in the catch
				// below, just as non-numeric text does.
				String newGdprState = (String) getAttributes(setGdprNode).get("state");
				int gdprStateValue = Integer.parseInt(newGdprState);
				builder.setGdprState(gdprStateValue);
			}
		} catch (NumberFormatException | XPathExpressionException e) {
			FuseLog.e(TAG, "Could not parse " + SetGdprStateParser.class.getSimpleName(), e);
		}
	}
}
