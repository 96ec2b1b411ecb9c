/*
 * Content provider that maps URI codes from VocabUriMatcher to SQLite tables in the database
 * obtained from DatabaseAccess. Codes above 999 address one row or one word and get their bound
 * argument from the URI. Lower codes address a whole table and use the caller's selection
 * arguments. Delete and update send a change notice for the URI, and query registers its cursor
 * for those notices.
 */
package org.belrenex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

import org.belrenex.android.util.AppLog;

public class VocabProvider
    extends ContentProvider
{
    private static final VocabUriMatcher uriMatcher;
    private DatabaseAccess dbHelper;

    public VocabProvider()
    {
    }


    public int delete(Uri uri, String where, String whereArgs[])
    {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        // An unmatched or unsupported code skips the switch and deletes nothing, so 0 is returned,
        // yet a change notice is still sent.
        switch (uriMatcher.match(uri))
        {
        default:
            break;

        case 111:
        case 1011:
            // The row id is read from the second path segment and the caller's where arguments are
            // ignored. For example, web_transaction/7 deletes the row with _id 7.
            count = database.delete("web_transaction", "_id= ?", VocabUriMatcher.getPathSegment(uri));
            break;
            
        case 112:
        case 1012:
            count = database.delete("bundle", "_id= ?", VocabUriMatcher.getPathSegment(uri));
            break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public String getType(Uri uri)
    {
        // The match result is discarded; null is returned for every URI.
        uriMatcher.match(uri);
        return null;
    }

    public Uri insert(Uri uri, ContentValues contentvalues)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long rowId;

        // Each table accepts both its table code and its row code, and insertOrThrow raises
        // SQLException instead of returning -1.
        switch (uriMatcher.match(uri))
        {
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case 999:
        case 99:
            rowId = database.insertOrThrow("user_credentials", null, contentvalues);
            break;
            
        case 1011:
        case 111:
            rowId = database.insertOrThrow("web_transaction", null, contentvalues);
            break;
            
        case 1002:
        case 102:
            rowId = database.insertOrThrow("chapterText", null, contentvalues);
            break;

        case 1003:
        case 103:
            rowId = database.insertOrThrow("section", null, contentvalues);
            break;

        case 1004:
        case 104:
            rowId = database.insertOrThrow("textChunk", null, contentvalues);
            break;

        case 1005:
        case 105:
            rowId = database.insertOrThrow("item", null, contentvalues);
            break;

        case 1006:
        case 106:
            rowId = database.insertOrThrow("readerDictionary", null, contentvalues);
            break;

        case 1008:
        case 108:
            rowId = database.insertOrThrow("worddetails", null, contentvalues);
            break;

        case 1010:
        case 110:
            rowId = database.insertOrThrow("ts", null, contentvalues);
            break;

        case 1019:
        case 119:
            rowId = database.insertOrThrow("copyright", null, contentvalues);
            break;
            
        case 1012:
        case 112:
            rowId = database.insertOrThrow("bundle", null, contentvalues);
            break;

        case 1020:
        case 120:
            rowId = database.insertOrThrow("dictionary", null, contentvalues);
            break;

        }
        // The new id is appended to the URI as given; for example, an insert into .../ts that gets
        // row 42 returns .../ts/42.
        return ContentUris.withAppendedId(uri, rowId);
    }

    public boolean onCreate()
    {
        if(AppLog.isEnabled())
            AppLog.log("Creating VOCAB Provider");

        // The provider uses the helper from DatabaseAccess.getInstance rather than constructing
        // its own.
        dbHelper = DatabaseAccess.getInstance(getContext());
        return true;
    }

    public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        
        int uriCode = uriMatcher.match(uri);
        
        switch (uriCode)
        {
        default:
            // Registered codes without a case here, such as bundle, stat_request and the
            // web_transaction table code, throw as well.
            throw new IllegalArgumentException("The URI '" + uri + "' is not implemented.");

        case 999:
            qb.setTables("user_credentials");
            qb.appendWhere("_id=?");
            break;

        case 99:
            qb.setTables("user_credentials");
            break;
            
        case 1002:
            qb.setTables("chapterText");
            qb.appendWhere("_id=?");
            break;

        case 102:
            qb.setTables("chapterText");
            break;

        case 1003:
            qb.setTables("section");
            qb.appendWhere("_id=?");
            break;

        case 103:
            qb.setTables("section");
            break;

        case 1004:
            qb.setTables("textChunk");
            qb.appendWhere("_id=?");
            break;

        case 104:
            qb.setTables("textChunk");
            break;

        case 1005:
            qb.setTables("item");
            qb.appendWhere("_id=?");
            break;

        case 105:
            qb.setTables("item");
            break;

    case 1006:
            qb.setTables("readerDictionary");
            qb.appendWhere("_id=?");
            break;

        case 106:
            qb.setTables("readerDictionary");
            break;

    case 1008:
        qb.setTables("worddetails");
        qb.appendWhere("_id=?");
        break;

        case 108:
            qb.setTables("worddetails");
            break;

    case 1009:
            // retrieve word details for certain dictionary "dictionary_id"
            qb.setTables("worddetails as w, dictionary as d, dictionary_to_worddetails as dw");
            qb.appendWhere("d._id=? AND d._id=dw.DICTIONARY_ID AND dw.WORD_DETAIL_ID=w._id");
            // Each requested column is qualified with the worddetails alias; for example, ["word"]
            // becomes ["w.word"]. The projection must therefore be non-null for this code.
            String[] newProjection = new String[projection.length];
            for (int i=0; i< projection.length; i++) {
                newProjection[i] = "w."+projection[i];
            }
            projection = newProjection;
            break;

    case 1010:
        qb.setTables("ts");
        qb.appendWhere("_id=?");
        break;

        case 110:
            qb.setTables("ts");
            break;        
              
        case 1011:
            qb.setTables("web_transaction");
            qb.appendWhere("_id=?");
            break;
            
        case 1019:
            qb.setTables("copyright");
            qb.appendWhere("_id=?");
            break;

        case 119:
            qb.setTables("copyright");
            break;    
            
        case 1020:
            qb.setTables("dictionary");
            qb.appendWhere("_id=?");
            break;

        case 120:
            qb.setTables("dictionary");
            break;    

        case 1021:
            // retrieve word details for certain word_upper
            qb.setTables("worddetails as w, dictionary as d, dictionary_to_worddetails as dw");
            // The last segment is matched against word_upper as given; for example,
            // dictionary/word/HOUSE binds "HOUSE".
            qb.appendWhere("d.word_upper=? AND d._id=dw.DICTIONARY_ID AND dw.WORD_DETAIL_ID=w._id");
            newProjection = new String[projection.length];
            for (int i=0; i< projection.length; i++) {
                newProjection[i] = "w."+projection[i];
            }
            projection = newProjection;
            break;

        case 1022:
            // retrieve word details for certain word_upper, same query as for a word
            qb.setTables("worddetails as w, dictionary as d, dictionary_to_worddetails as dw");
            qb.appendWhere("d.word_upper=? AND d._id=dw.DICTIONARY_ID AND dw.WORD_DETAIL_ID=w._id");
            newProjection = new String[projection.length];
            for (int i=0; i< projection.length; i++) {
                newProjection[i] = "w."+projection[i];
            }
            projection = newProjection;
            break;
            
        }

        String whereArgs[] = selectionArgs;
        // For row and word codes the caller's selectionArgs are replaced by the single URI
        // segment, so a caller's selection must not add its own placeholders.
        if (uriCode > 999)
        {
            whereArgs = new String[] {
                uri.getLastPathSegment()
            };
        } else if (uriCode > 3000)
        {
            List pathSegments = uri.getPathSegments();
            int argCount = pathSegments.size();
            whereArgs = new String[] {
                    (String)pathSegments.get(argCount - 2), (String)pathSegments.get(argCount - 1)
            };
        }

        // SQLiteQueryBuilder combines the appended _id clause with the caller's selection using
        // AND.
        Cursor cursor = qb.query(database, projection, selection, whereArgs, null, null, sortOrder);
        // Lets a loader's cursor hear the change notices sent for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    public int update(Uri uri, ContentValues values, String where, String args[])
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri))
        {
        default:
            // Only user_credentials by table code and web_transaction by either code can be
            // updated; anything else throws.
            throw new IllegalArgumentException("The URI '" + uri + "' is not implemented.");

        case 99:
            // For this code the caller's where clause and arguments are passed through unchanged.
            count = database.update("user_credentials", values, where, args);
            break;
            
        case 111:
        case 1011:
            // The row id comes from the URI and the caller's where clause and arguments are
            // ignored. This path therefore needs a URI with an id segment, as in
            // web_transaction/7.
            count = database.update("web_transaction", values, "_id= ?", VocabUriMatcher.getPathSegment(uri));
            break;
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
   

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // No file access is served; every call returns null.
        return null;
    }

    static 
    {
    	uriMatcher = VocabUriMatcher.getInstance();
    }

}
