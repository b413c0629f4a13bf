package org.galvovik.position;

import java.util.Comparator;

//Ordem natural string comparador
public class NaturalOrderComparator implements Comparator {

    @Override
    public int compare(Object object1, Object object2) {
        // Both arguments must be Strings, otherwise the cast fails.
        return compareNatural((String) object1, (String) object2);
    }

    // Comparar as seções numéricas de duas seqüências de caracteres
    int compareNumericRuns(String string1, String string2) {
        // Both strings start at a digit. A longer digit run is larger; for equal lengths the first
        // differing digit decides, e.g. "123" vs "99" gives 1, "12" vs "19" gives -1.
        int i1 = 0;
        int i2 = 0;
        int result = 0;
        while (true) {
            char ch1 = charAtOrNul(string1, i1);
            char ch2 = charAtOrNul(string2, i2);

            if (!Character.isDigit(ch1) && !Character.isDigit(ch2))
                return result;
            if (!Character.isDigit(ch1))
                return -1;
            if (!Character.isDigit(ch2))
                return 1;

            if (ch1 < ch2) {
                if (result == 0)
                    result = -1;
            } else if (ch1 > ch2) {
                if (result == 0)
                    result = 1;
            } else if (ch1 == '\0' && ch2 == '\0') {
                return result;
            }

            i1++;
            i2++;
        }
    }

    //Compara duas strings contendo texto e seções numéricas, semelhante
    //Comparações alfanuméricas comuns.
    public int compareNatural(String string1, String string2) {

        // Retries in lowercase unless both are already lowercase or they differ only in case, so
        // "File" vs "file" compares raw chars: 'F' < 'f' gives -1.
        if (!(string1.toLowerCase().equals(string1)
                && string2.toLowerCase().equals(string2)
                || string1.equalsIgnoreCase(string2))) {
            return compareNatural(string1.toLowerCase(), string2.toLowerCase());
        }

        int i1 = 0;
        int i2 = 0;

        while (true) {
            int zl1 = 0;
            int zl2 = 0;
            char ch1 = charAtOrNul(string1, i1);
            char ch2 = charAtOrNul(string2, i2);

            // Ignorar espaços e zeros.
            while (Character.isSpaceChar(ch1) || ch1 == '0') {
                if (ch1 == '0') {
                    zl1++;
                } else {
                    // Contar apenas zeros consecutivos.
                    zl1 = 0;
                }
                ch1 = charAtOrNul(string1, ++i1);
            }

            // Ignorar espaços e zeros.
            while (Character.isSpaceChar(ch2) || ch2 == '0') {
                if (ch2 == '0') {
                    zl2++;
                } else {
                    // Contar apenas zeros consecutivos.
                    zl2 = 0;
                }
                ch2 = charAtOrNul(string2, ++i2);
            }

            // Leading zeros were skipped, so "a007" and "a7" tie here and move on.
            if (Character.isDigit(ch1) && Character.isDigit(ch2)) {
                int result = compareNumericRuns(string1.substring(i1),
                        string2.substring(i2));
                if (result != 0) {
                    return result;
                }
            }

            // The zero counts reset on every pass, so only zeros skipped just before both ends
            // break the tie: "a0" vs "a" gives 1.
            if (ch1 == '\0' && ch2 == '\0')
                return zl1 - zl2;
            if (ch1 < ch2)
                return -1;
            if (ch1 > ch2)
                return 1;

            i1++;
            i2++;
        }
    }

    // Retorna o caráter de uma string em um determinado índice. Se o índice não for menor do que o
    // comprimento da string, retorna '\0'.
    static char charAtOrNul(String string, int index) {
        // '\0' marks the end; it is neither space, zero nor digit, so the loops stop there.
        if (index >= string.length()) {
            return '\0';
        }
        return string.charAt(index);
    }
}
