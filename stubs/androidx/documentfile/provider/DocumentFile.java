/*
 * Stand-in for androidx.documentfile.provider.DocumentFile (androidx documentfile library, not
 * served by the registries this project reaches). It works over Storage Access Framework tree and
 * document Uris (through DocumentsContract) and over plain files; a file:// Uri given to
 * fromTreeUri is taken as a plain folder.
 */
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One document or folder: either a plain file or a document of a documents provider.
 */
public class DocumentFile {
    private final Context context;
    private final Uri uri;
    private final File file;

    private DocumentFile(Context context, Uri uri, File file) {
        this.context = context;
        this.uri = uri;
        this.file = file;
    }

    public static DocumentFile fromFile(File file) {
        return new DocumentFile(null, Uri.fromFile(file), file);
    }

    /** The folder a tree Uri (as ACTION_OPEN_DOCUMENT_TREE returns it) names. */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        if ("file".equals(treeUri.getScheme())) {
            return fromFile(new File(treeUri.getPath()));
        }
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri)
                : DocumentsContract.getTreeDocumentId(treeUri);
        return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId), null);
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        if (file != null) {
            return file.getName();
        }
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    /** The folder's children; empty for a file or an unreadable folder. */
    public DocumentFile[] listFiles() {
        ArrayList<DocumentFile> children = new ArrayList<>();
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    children.add(fromFile(child));
                }
            }
            return children.toArray(new DocumentFile[0]);
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        try (Cursor cursor = context.getContentResolver().query(childrenUri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                children.add(new DocumentFile(context,
                        DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)), null));
            }
        } catch (RuntimeException e) {
            // a folder the provider cannot list has no children here
        }
        return children.toArray(new DocumentFile[0]);
    }

    /** The child with this display name, or null. */
    public DocumentFile findFile(String displayName) {
        for (DocumentFile child : listFiles()) {
            if (displayName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** A new file in this folder, or null when it cannot be made. */
    public DocumentFile createFile(String mimeType, String displayName) {
        if (file != null) {
            // The MIME type is ignored for plain files here. androidx appends the extension that
            // the type maps to onto the display name.
            File child = new File(file, displayName);
            try {
                return child.createNewFile() || child.isFile() ? fromFile(child) : null;
            } catch (IOException e) {
                return null;
            }
        }
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new DocumentFile(context, created, null);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        if (file != null) {
            return file.delete();
        }
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    /** One column of this document's row, or null when the provider has none. */
    private String queryString(String column) {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // an unreachable document reads as absent
        }
        return null;
    }
}
