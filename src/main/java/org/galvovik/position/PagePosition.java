/*
 * Holds one paginated reading position as three indexes plus a page number and title, compares
 * positions in index order, and converts to and from a JSON object whose keys are the field names,
 * so parseJSONObject output can be read back by the JSON constructor.
 */
package org.galvovik.position;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//Registro de posição
public class PagePosition implements Serializable {
    public int pIndex;
    public int eIndex;
    public int cIndex;
    public int pageNo = 1;
    public String title = "";

    public PagePosition(int pIndex, int eIndex, int cIndex) {
        this.pIndex = pIndex;
        this.eIndex = eIndex;
        this.cIndex = cIndex;
    }

    /**
     * Keys are read in order; if one is missing or mistyped, the stack trace is printed and that
     * field and the later ones keep their defaults.
     */
    public PagePosition(JSONObject json) {
        try {
            pIndex = json.getInt("pIndex");
            eIndex = json.getInt("eIndex");
            cIndex = json.getInt("cIndex");
            pageNo = json.getInt("pageNo");
            title = json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Verdadeiro se a posição p estiver nesta posição ou depois dela.
    public boolean after(PagePosition p) {
        // Compares pIndex, then eIndex, then cIndex: for this (2,5,0), p (2,6,0) counts as after,
        // and so does p (3,0,0).
        if (p.pIndex != pIndex) {
            return p.pIndex > pIndex;
        }
        if (p.eIndex != eIndex) {
            return p.eIndex > eIndex;
        }
        if (p.cIndex != cIndex) {
            return p.cIndex > cIndex;
        }
        // Se forem iguais, eles são os mesmos
        return true;
    }

    // Converter registro de objeto JSON
    public JSONObject parseJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("eIndex", eIndex);
            json.put("cIndex", cIndex);
            json.put("pIndex", pIndex);
            json.put("pageNo", pageNo);
            json.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
