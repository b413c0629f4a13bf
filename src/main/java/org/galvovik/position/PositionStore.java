/*
 * Keeps the page start positions of the current book in SharedPreferences as a JSON array keyed by
 * ReaderLauncher.bookId, with the loaded list cached in a static field. Callers load through
 * loadAndCount or indexForPage, which store loadPositions' result in the cache; later loads reuse
 * it while it is non-empty. It also turns a paragraph index into a percent string and reads the
 * current position from the text view.
 */
package org.galvovik.position;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrevio.ReaderLauncher;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.geometerplus.fbreader.bookmodel.TocTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.TextCursor;
import org.geometerplus.zlibrary.text.view.ZLTextView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gravar a posição atual para a navegação progresso por página.
 */
public class PositionStore {

    public static boolean enabled = true;
    /**
     * Not keyed by book: clearCache must run before another book or a newly saved list is loaded,
     * or the old non-empty list is returned.
     */
    private static ArrayList<PagePosition> positions = new ArrayList<PagePosition>();

    // Carregar registros e retornar o número de páginas.
    public static int loadAndCount(ZLTextView textView) {

        // Verificar se as posições já foram calculadas
        positions = loadPositions(textView.getContext());
        if (positions.size() > 0) {
            return positions.size();
        }

        return positions.size();
    }

    // 遍历所有分页位置，找到第一个在当前章节
    public static int indexForPage(Context context, int sectionIndex) {
        // Section n starts at position (n-1,0,0); the loop stops after the first stored position
        // at or after it, so i is that position's 1-based index. E.g. pIndex values 0,0,1 with
        // sectionIndex 2 give 3; if none matches, the list size is returned.
        PagePosition sectionPosition = new PagePosition(sectionIndex - 1, 0, 0);

        positions = loadPositions(context);
        int i = 0;
        while (i < positions.size()) {
            PagePosition position = positions.get(i++);
            if (sectionPosition.after(position)) {
                break;
            }
        }
        return i;
    }

    // Retorna o texto do nó mais alto na árvore de conteúdo
    public static String titleOf(TocTree node) {
        if (node.Parent == null) {
            return node.getText();
        } else {
            return titleOf(node.Parent);
        }
    }

    // Retornar a porcentagem lida
    public static String percentText(int p) {
        ZLTextView textView = ((FBReaderApp) ZLApplication.Instance()).getTextView();
        if (textView.getModel() == null) {
            return "";
        }
        int sectionLength = textView.getModel().getParagraphsNumber();

        // p is divided by the model's paragraph count and DecimalFormat scales by 100, so p=50 of
        // 1000 gives "5.00%". With zero paragraphs and p>1 the quotient is Infinity and the per>1
        // check yields "100%".
        double per = p / (double) sectionLength;
        String percent = "0.00%" ;
        DecimalFormat df = new DecimalFormat("0.00%");
        if (p > 1 && per > 0.01) { // Se o primeiro registro a página é de 0.08%, então dê-lhe 0.00%
            percent = df.format(per) ;
            TextCursor endCursor = textView.getEndCursor();
            if ((endCursor != null && endCursor.isEndOfText()) || per > 1) {
                percent = "100%";
            }
        }
        return percent;
    }

    // Retorna a posição atual da visão de texto.
    public static  PagePosition currentPosition(ZLTextView textView) {
        return textView.currentPagePosition();
    }

    public static void clearCache() {
        positions.clear();
    }

    // Guarde a matriz de registros para o arquivo de configuração
    public static void savePositions(Context ctx, ArrayList<PagePosition> poses) {
        String key = "links.page.list.d." + ReaderLauncher.bookId;
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();
        for (PagePosition pos : poses) {
            array.put(pos.parseJSONObject());
        }
        // Only the stored text changes; the static cache keeps its old list until clearCache.
        SharedPreferences.Editor editor = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(key, array.toString());
        editor.commit();

    }

    // Array carregado da página de informações armazenadas
    public static ArrayList<PagePosition> loadPositions(Context ctx) {
        // Returns the cached list itself while it has entries; a freshly parsed list is not stored
        // in the cache here, callers assign it.
        if (positions.size() > 0) {
            return positions;
        }

        String key = "links.page.list.d." + ReaderLauncher.bookId;
        ArrayList<PagePosition> poses = new ArrayList<PagePosition>();
        SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        String string = pref.getString(key, "");
        // If the stored text fails to parse, the error is printed and the entries read so far are
        // returned.
        try {
            JSONArray array = new JSONArray(string);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                poses.add(new PagePosition(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return poses;
    }
}
