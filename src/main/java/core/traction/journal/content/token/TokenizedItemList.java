/*
 * Wraps a list of tokenized items as a JAXB root element, with one static codec for XML
 * conversion.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.util.JAXBCodec;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class TokenizedItemList {

    public static final JAXBCodec<TokenizedItemList> xml = JAXBCodec.forPackagesAndSchema(TokenizedItemList.class.getPackage().getName(), null);

    public ArrayList<TokenizedItem> tokenizedItems;


    /**
     * JAXB needs this no-argument constructor; it starts with an empty list.
     */
    public TokenizedItemList() {
        this.tokenizedItems = new ArrayList<TokenizedItem>();
    }

    public TokenizedItemList(ArrayList<TokenizedItem> titems) {
        this.tokenizedItems = titems;
    }


    /**
     * Returns a shallow copy, so callers can't change this list, whereas the constructor and
     * setter keep the caller's list itself.
     */
    public ArrayList<TokenizedItem> getTokenizedItems() {
        return new ArrayList<TokenizedItem>(this.tokenizedItems);
    }

    public void setTokenizedItems(ArrayList<TokenizedItem> titems) {
        this.tokenizedItems = titems;
    }


    @Override
    public String toString() {
        return "TokenizedItemList:" + tokenizedItems;
    }

}
