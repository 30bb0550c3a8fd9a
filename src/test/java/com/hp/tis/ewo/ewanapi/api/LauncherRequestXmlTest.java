/*
 * Builds the request XML the launcher sends from a command line: the line is split into words,
 * ExternalCallInterface.getFixedArgs adjusts them for the application type, and an OptionSet over
 * the registered declarations renders them. The launcher tests reuse requestXml as the exact text
 * they expect to find in the running application's log.
 */
package com.hp.tis.ewo.ewanapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;

import org.junit.Test;

/**
 * The request XML that ApplicationStarter posts, built from a command line the way it builds it.
 */
public class LauncherRequestXmlTest {

    static String requestXml(int applicationType, String commandLine) {
        new ExternalCallInterface(); // registers the option declarations
        String[] args = ExternalCallInterface.getFixedArgs(ExternalCallInterface.line2args(commandLine),
                applicationType);
        return new OptionSet(args, OptionDeclaration.getDeclarations()).toXML(null);
    }

    @Test
    public void showDocumentRequestCarriesTheDocumentId() {
        String xml = requestXml(ICallInterface.APP_ID_WIS_NET, "-application WIS-net -D 0815");
        assertTrue(xml, xml.startsWith("<ewa-net-request>"));
        assertTrue(xml, xml.contains("<show_document print=\"false\" >"));
        assertTrue(xml, xml.contains("<document_id>0815</document_id>"));
        // The request must not depend on whether the command line names the application itself,
        // because the type argument alone gives the same XML.
        assertEquals(xml, requestXml(ICallInterface.APP_ID_WIS_NET, "-D 0815"));
    }

    @Test
    public void clearShoppingListAloneIsItsOwnRequestAndWithAVinPartOfTheNavigation() {
        String xml = requestXml(ICallInterface.APP_ID_EPC_NET, "-application EPC-net -c");
        assertTrue(xml, xml.contains("<clear_shopping_list/>"));
        // With a VIN and a parts list, -c becomes an attribute of the navigation request instead
        // of an element of its own.
        xml = requestXml(ICallInterface.APP_ID_EPC_NET, "-application EPC-net -V WDD2030461A123456 -partslist A,B -c");
        assertTrue(xml, xml.contains("clear_shopping_list=\"true\""));
    }
}
