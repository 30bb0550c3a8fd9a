/*
 * Resolves two static XPath methods once, when the class is initialized, and forwards every call
 * to them by reflection. If neither class or either method can be found, the RuntimeException
 * thrown in the static initializer fails class initialization, so the first use of this class
 * throws ExceptionInInitializerError. A TransformerException raised inside the target passes
 * through unchanged, and every other failure comes back wrapped in a RuntimeException.
 */
package com.hp.tis.ewo.siteminder.forms;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Delegates to whichever XPathAPI implementation is available at runtime,
 * the JDK-internal one or the standalone Xalan one, looked up by reflection.
 */
public class XPathAPI {

    /**
     * These fields are set only by initXPathAPIClass and point at static methods taking (Node,
     * String).
     */
    static Method selectNodeListMethod;
    static Method selectSingleNodeMethod;

    static {
        initXPathAPIClass();
    }

    public static NodeList selectNodeList(Node contextNode, String xpath) throws TransformerException, RuntimeException {
        try {
            // The receiver is null because the resolved methods are static.
            return (NodeList) selectNodeListMethod.invoke(null, contextNode, xpath);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            // invoke wraps whatever the target throws, so the cause is unwrapped to keep the
            // declared TransformerException contract.
            if (ite.getCause() instanceof TransformerException)
                throw (TransformerException) ite.getCause();
            throw new RuntimeException(ite);
        }
    }

    public static Node selectSingleNode(Node contextNode, String xpath) throws TransformerException, RuntimeException {
        try {
            return (Node) selectSingleNodeMethod.invoke(null, contextNode, xpath);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        } catch (InvocationTargetException ite) {
            if (ite.getCause() instanceof TransformerException)
                throw (TransformerException)ite.getCause();
            throw new RuntimeException(ite);
        }
    }

    private static void initXPathAPIClass() throws RuntimeException {
        // The standalone package is tried first (the JDK does not export its internal copy); the JDK name is the fallback.
        String className = "com.sun.org.apache.xpath.internal.XPathAPI";
        String classNameJRE14 = "org.apache.xpath.XPathAPI";

        Class<?> xPathAPIClass;

        try {
            xPathAPIClass = Class.forName(classNameJRE14);
        } catch (ClassNotFoundException cnfe) {
            try {
                xPathAPIClass = Class.forName(className);
            } catch (ClassNotFoundException cnfe2) {
                throw new RuntimeException("Neither Class " + className + " nor " + classNameJRE14
                        + " are available", cnfe2);
            }
        }

        try {
            // getDeclaredMethod only matches methods declared directly in that class with exactly
            // these parameter types.
            selectNodeListMethod = xPathAPIClass.getDeclaredMethod("selectNodeList", Node.class, String.class);
            selectSingleNodeMethod = xPathAPIClass.getDeclaredMethod("selectSingleNode", Node.class, String.class);
        } catch (NoSuchMethodException nsmfe) {
            throw new RuntimeException("XPathAPI init failed", nsmfe);
        }
    }
}
