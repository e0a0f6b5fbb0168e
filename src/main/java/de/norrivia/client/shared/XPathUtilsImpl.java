package de.norrivia.client.shared;

import com.sun.org.apache.xml.internal.utils.PrefixResolver;
import com.sun.org.apache.xml.internal.utils.PrefixResolverDefault;
import com.sun.org.apache.xpath.internal.ExtensionsProvider;
import com.sun.org.apache.xpath.internal.XPath;
import com.sun.org.apache.xpath.internal.XPathContext;
import com.sun.org.apache.xpath.internal.functions.FuncExtFunction;
import com.sun.org.apache.xpath.internal.objects.XObject;

import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *    This class is needed
 *    as a implementation of Interface XPathUtil 
 *    which provides support for the namespace 	http://www.iaik.at/#iaik-java-extension
 *
 */

public class XPathUtilsImpl extends XPathUtilsInterface
{
	public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/9.0/src/java/de/norrivia/client/shared/XPathUtilsImpl.java#1 $";

	// members 
	private XPathContext xPathContext;
	private PrefixResolver prefixResolver;
	private XPath xPath;

	/**
	 * This sets up the internal representation of the used <em>XPath</em> implementation.
	 * The parameter <code>contextNode</code> could e.g. be a signature element.
	 * The <code>here</code> <em>NodeSet</em> could e.g. consist of the EncryptedData Element.

	 * @param xPathExpr A valid <em>XPath</em> expression.
	 * @param contextNode The context node used for resolving namespace prefixes.
	 * @param additionalNSPrefixes String containing valid additional Namespace informations,
	 * 	e.g.: <code>"dsig1 http://www.w3.org/2000/09/xmldsig#"</code>.
	 * @param hereNodeSet The <code>here</code> <em>NodeSet</em>
	 * 	specified by the <em>XPath Filter 2.0</em> specification.
	 *
	 * @exception XPathUtilsException
	 */

	public void setupContext(String xPathExpr, Node contextNode, String additionalNSPrefixes,
		NodeList hereNodeSet) throws XPathUtilsException
	{
		Utils.checkArgForNull(xPathExpr, "xPathExpr");

		try
		{

			// Every literal "here()" gets the extension prefix, so the resolver and the function
			// provider below can find it. Example: "here()/a" becomes
			// "iaik-java-extension:here()/a".
			String prefixedXPathExpr = Utils.searchReplace(xPathExpr, "here()", "iaik-java-extension:here()");

			XPathUtilsXPathContextOwner xcObject = new XPathUtilsXPathContextOwner();

			// A fresh context per call replaces the previous one. The xcObject passed in is the
			// provider that answers the here() extension call.
			xPathContext = new XPathContext(xcObject);

			if (hereNodeSet == null)
			{
				// without a here node set an empty node-set is used
				hereNodeSet = DOMUtils.listToNodeList(new ArrayList(1));
			}

			// The here result is built once here. Each here() call during evaluation returns this
			// same XObject.
			xcObject.setHereResult(XObject.create(hereNodeSet, xPathContext));

			// Fields are assigned one by one. If a later step fails, the object is left partly
			// replaced from the earlier steps.
			prefixResolver = new IXSILPrefixResolver(contextNode, additionalNSPrefixes);

			// type 0 compiles the expression for selection
			xPath = new XPath(prefixedXPathExpr, null, prefixResolver, XPath.SELECT, null);

		}
		catch (Exception e)
		{
			// Every setup failure, including a null xPathExpr rejected above, is reported under
			// the single key "XPathUtils.01".
			throw new XPathUtilsException("XPathUtils.01", e);
		}

	}

	/**
	 * Uses the internal representation of the <em>XPath</em> expression
	 * to select the <code>ResultNodeSet</code>.
	 *
	 * @param node The Node to start the selection from.
	 * @return The resulting <em>NodeSet</em>.
	 *
	 * @exception XPathUtilsException
	 */

	public NodeList selectNodeSet(Node node) throws XPathUtilsException
	{
		XObject result;

		try
		{
			// This needs setupContext first. Otherwise xPath is null and the NullPointerException
			// is caught and reported as "XPathUtils.02".
			result = xPath.execute(xPathContext, node, prefixResolver);
		}
		catch (Exception e)
		{
			throw new XPathUtilsException("XPathUtils.02", e);
		}

		try
		{
			return result.nodelist();
		}
		catch (Exception e)
		{
			throw new XPathUtilsException("XPathUtils.03", e);
		}
	}

	/**
	 * Uses the internal representation of the <em>XPath</em> expression
	 * to select the <code>Boolean</code> result value.
	 *
	 * @return True if the result is true, false else.
	 *
	 * @exception XPathUtilsException
	 */

	public boolean selectBoolean(Node node) throws XPathUtilsException
	{
		XObject result;

		try
		{
			result = xPath.execute(xPathContext, node, prefixResolver);
		}
		catch (Exception e)
		{
			throw new XPathUtilsException("XPathUtils.02", e);
		}

		try
		{
			return result.bool();
		}
		catch (Exception e)
		{
			throw new XPathUtilsException("XPathUtils.04", e);
		}
	}

	/**
	 * Uses the internal representation of the <em>XPath</em> expression
	 * to select the <em>Element</em> result.
	 *
	 * @return The C&lt;Element&gt; from the result node set.
	 *
	 * @exception XPathUtilsException Either if there is not exactly one C&lt;Element&gt;
	 * in the result node set or if the first Node in the result node set is not an <em>Element</em>.
	 */

	public Element selectElement(Node node) throws XPathUtilsException
	{
		NodeList nl = selectNodeSet(node);

		// Zero or several matches are both rejected. The actual count is passed as the message
		// argument.
		if (nl.getLength() != 1)
		{
			Object[] args = {new Integer(nl.getLength())};
			throw new XPathUtilsException("XPathUtils.05", args);
		}

		if (!(nl.item(0) instanceof Element))
		{
			throw new XPathUtilsException("XPathUtils.06");
		}

		return (Element)nl.item(0);
	}


	/**
	 * Serves only the function here in the extension namespace. No extension elements are offered.
	 */
	private class XPathUtilsXPathContextOwner implements ExtensionsProvider
	{
		private XObject hereResult;

		public void setHereResult(XObject hereResult)
		{
			 this.hereResult = hereResult;
		}

		public boolean functionAvailable(String ns, String funcName) throws TransformerException
		{
		 return "http://www.iaik.at/#iaik-java-extension".equals(ns) &&
			 "here".equals(funcName);
		}

		public boolean elementAvailable(String ns, String elemName) throws TransformerException
		{
			// no element available
			return false;
		}

		/**
		 * Arguments are ignored. Every available call returns the stored here result.
		 */
		public Object extFunction(String ns, String funcName, List args, Object methodKey) throws TransformerException
		{
			if (functionAvailable(ns, funcName))
			{
				return hereResult;
			}

			throw new TransformerException("Function {"+ns+"}:"+funcName+" not available.");
		}

		public Object extFunction(FuncExtFunction theXPathExtensionsCall, List args) throws TransformerException
		{
			// Passes null arguments on to the lookup above, which never reads them.
			return(extFunction(theXPathExtensionsCall.getNamespace(),
					theXPathExtensionsCall.getFunctionName(), null, null));
		}
	}

	private class IXSILPrefixResolver extends PrefixResolverDefault
	{

		/**
		 * Entries in this map take precedence over prefixes declared on the context node.
		 */
		private HashMap additionalNSPrefixesMap = new HashMap();

		public IXSILPrefixResolver(Node contextNode, String additionalNSPrefixes)
		{
			super(contextNode);

			// the extension namespace is bound to the prefix after '#'
			additionalNSPrefixesMap.put(
				"http://www.iaik.at/#iaik-java-extension".substring("http://www.iaik.at/#iaik-java-extension".indexOf('#') + 1),
				"http://www.iaik.at/#iaik-java-extension");

			if (additionalNSPrefixes != null)
			{
				// The tokens are read as space-separated pairs of prefix and namespace. A later
				// pair with the same prefix replaces an earlier one, including the built-in
				// extension prefix.
				StringTokenizer st = new StringTokenizer(additionalNSPrefixes, " ");

				while(st.hasMoreTokens())
				{
					// first the prefix
					String prefix = st.nextToken();
					if (!st.hasMoreTokens())
					{
						Utils.checkArgForCondition("additionalNSPrefixes", true);
					}
					// now the matching namespace string
					String ns = st.nextToken();
					additionalNSPrefixesMap.put(prefix, ns);
				}
			}
		}

		public String getNamespaceForPrefix(String prefix)
		{
			// Looks in the map first. Only prefixes not found there fall back to the context
			// node's declarations.
			String ns = (String)additionalNSPrefixesMap.get(prefix);

			if (ns != null)
			{
				return ns;
			}

			return super.getNamespaceForPrefix(prefix);
		}
	}
}
