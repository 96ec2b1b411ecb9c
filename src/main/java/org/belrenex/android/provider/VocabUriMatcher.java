/*
 * Registers every provider path under one fixed authority and is shared by VocabProvider as a
 * singleton. Each table has a code below 1000 and, for a numeric id, the same code plus 900. For
 * example, dictionary is 120 and dictionary/# is 1020. Three extra dictionary paths map to 1009,
 * 1021 and 1022. getPathSegment gives the provider the id from a two-segment URI.
 */
package org.belrenex.android.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class VocabUriMatcher
    extends UriMatcher
{

    public static VocabUriMatcher getInstance()
    {
        return INSTANCE;
    }

    private VocabUriMatcher()
    {
    	// With NO_MATCH as the root code, match returns -1 for an unregistered URI, which the
    	// provider's switches treat as their default case.
    	super(UriMatcher.NO_MATCH);
        registerUris();
    }

    public void registerUris()
    {
        addPath("user_credentials", 99);
        // "#" matches only a numeric segment; "*" in the word and translations paths matches any
        // text segment.
        addURI("org.belrenex.android.dictionary_en_id", "user_credentials/#", 999);

        addPath("dictionary", 120);
        addURI("org.belrenex.android.dictionary_en_id", "dictionary/#", 1020);
        
        addPath("chapterText", 102);
        addURI("org.belrenex.android.dictionary_en_id", "chapterText/#", 1002);
        
        addPath("section", 103);
        addURI("org.belrenex.android.dictionary_en_id", "section/#", 1003);

        addPath("textChunk", 104);
        addURI("org.belrenex.android.dictionary_en_id", "textChunk/#", 1004);

        addPath("item", 105);
        addURI("org.belrenex.android.dictionary_en_id", "item/#", 1005);

        addPath("readerDictionary", 106);
        addURI("org.belrenex.android.dictionary_en_id", "readerDictionary/#", 1006);

        addPath("worddetails", 108);
        addURI("org.belrenex.android.dictionary_en_id", "worddetails/#", 1008);
        addURI("org.belrenex.android.dictionary_en_id", "dictionary/worddetails/#", 1009);
        addURI("org.belrenex.android.dictionary_en_id", "dictionary/word/*", 1021);
        addURI("org.belrenex.android.dictionary_en_id", "dictionary/translations/*", 1022);

        addPath("ts", 110);
        addURI("org.belrenex.android.dictionary_en_id", "ts/#", 1010);

        addPath("web_transaction", 111);
        addURI("org.belrenex.android.dictionary_en_id", "web_transaction/#", 1011);
        
        addPath("bundle", 112);
        addURI("org.belrenex.android.dictionary_en_id", "bundle/#", 1012);

        // stat_request has only a table code and no row code.
        addPath("stat_request", 118);
        addPath("copyright", 119);
        addURI("org.belrenex.android.dictionary_en_id", "copyright/#", 1019);
    }

    public void addPath(String path, int code) {
        super.addURI("org.belrenex.android.dictionary_en_id", path, code);
    }

    /**
     * Always index 1, so user_credentials/5 gives ["5"]. A one-segment URI has no index 1 and
     * makes get throw.
     */
    public static final String[] getPathSegment(Uri uri)
    {
        return new String[] {
                uri.getPathSegments().get(1)
        };
    }

    private static final VocabUriMatcher INSTANCE = new VocabUriMatcher();
}
