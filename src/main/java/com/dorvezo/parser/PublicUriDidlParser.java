/*
 * Extends the DIDL parser so that every resource element it writes also carries a sec:URIType
 * attribute set to public.
 */
package com.dorvezo.parser;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.Res;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class PublicUriDidlParser extends DIDLParser {

    @Override
    protected final void generateResource(final Res res,
                                          final Document descDoc,
                                          final Element entry) {

        super.generateResource(res, descDoc, entry);

        // This relies on the base call having just appended the res element as the entry's last
        // child.
        Element resElem =
            (Element) entry.getLastChild();

        resElem.setAttribute("sec:URIType", "public");
    }

}
