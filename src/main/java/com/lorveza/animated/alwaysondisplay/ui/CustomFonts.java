/*
 * Manages imported font files. It lists fonts recorded in AnimationDatabaseHelper, imports .ttf
 * and .otf files chosen through a content picker by copying them into fontDir and inserting a row,
 * and deletes the selected custom font. Each database row holds an id, a name and an extension,
 * and it must match a file at fontDir/name+extension; onCreate and btnDelete prune rows whose file
 * is missing. The choice is stored in preferences as "customFontId" and "isCustomFont":
 * FontAdapter's click handler writes them and btnDelete resets them.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.addons.TypefaceLoader;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.FontModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomFonts extends Activity {
    public List<FontModel> fonts = new ArrayList<>();
    public RecyclerView fontList;
    public Button deleteButton;
    public Button okButton;
    public Button uploadButton;

    public AnimationDatabaseHelper fontDatabase;
    public FontAdapter adapter;
    public Handler handler;
    public String fontDir;
    public SharedPreferences prefs;


    /**
     * Rebuilds the list from the database without checking files. It detaches the adapter, refills
     * fonts from cursor columns 0, 1 and 2 (id, name, extension), then attaches a new FontAdapter
     * over the same list. It does nothing once onDestroy has nulled fontList.
     */
    public void loadFonts() {
        if (fonts != null && fontList != null) {
            fonts.clear();
            fontList.setAdapter(null);
            fontDatabase = new AnimationDatabaseHelper(this);
            Cursor cursor = fontDatabase.getAllFonts();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    FontModel model = new FontModel();
                    model.setId(cursor.getString(0));
                    model.setName(cursor.getString(1));
                    model.setExtension(cursor.getString(2));
                    if (fonts != null) {
                        fonts.add(model);
                    }
                }
            }
            cursor.close();
            fontDatabase.close();
            adapter = new FontAdapter(this, fonts);
            fontList.setAdapter(adapter);
        }
    }

    /**
     * The handler was created on the main thread in onCreate, so the toast is shown there; onPause
     * drops any pending posts.
     */
    public void showToast(final String message) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ToastHelper.info(getBaseContext(), message).show();

            }
        });
    }

    public void btnDelete(View view) {
        // A customFontId of "0" means no custom font is selected. In that case only the flags are
        // cleared, and myFont is restored to the bundled default if it holds "0". Otherwise the
        // selected row's file is deleted, the row is removed, the list is reloaded, orphaned rows
        // are swept, and the preferences are reset.
        if (prefs.getString("customFontId", "0").equals("0")) {
            prefs.edit().putBoolean("isCustomFont", false).apply();
            prefs.edit().putString("customFontId", "0").apply();
            if (prefs.getString("myFont", "fonts/01. I am not .ttf").equals("0")) {
                prefs.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
            }
        } else {
            String path = "";
            Cursor cursor = fontDatabase.getFontById(prefs.getString("customFontId", "0"));
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The file name is name plus extension, so the name "Foo" with ".ttf" gives
                    // fontDir/Foo.ttf; with several matching rows, the last one wins.
                    path = "" + cursor.getString(1) + cursor.getString(2);
                }
                File file = new File(fontDir + "/" + path);
                if (file.exists()) {
                    file.delete();
                }
            }
            cursor.close();
            fontDatabase.close();
            fontDatabase.deleteFont(prefs.getString("customFontId", "0"));
            loadFonts();

            // drop database entries whose font file no longer exists
            Cursor cur = fontDatabase.getAllFonts();
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String newPath = "" + cur.getString(1) + cur.getString(2);
                    File f = new File(fontDir + "/" + newPath);
                    if (!f.exists()) {
                        fontDatabase.deleteFont(cur.getString(0));
                    }
                }
                // Reloads only when rows existed, so that rows pruned by the sweep disappear from
                // the list.
                loadFonts();
            }
            cur.close();
            fontDatabase.close();

            // After any deletion the selection falls back to the bundled default font path.
            prefs.edit().putBoolean("isCustomFont", false).apply();
            prefs.edit().putString("customFontId", "0").apply();
            prefs.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
        }
    }

    public void btnDone(View view) {
        onBackPressed();
    }

    /**
     * Accepts any MIME type; onActivityResult filters by extension, and request code 5660 ties the
     * result back to this call.
     */
    public void btnUpload(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 5660);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5660) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        // A document provider's URI has no file name in its path; its display name has.
                        String path = uri.getPath();
                        Cursor nameCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (nameCursor != null) {
                            if (nameCursor.moveToFirst() && nameCursor.getString(0) != null) {
                                path = nameCursor.getString(0);
                            }
                            nameCursor.close();
                        }
                        // Used only for getName, which drops any directory part: a fallback path
                        // such as "/a/b/Foo.otf" yields "Foo.otf".
                        File uriFile = new File(path);
                        // A value above 0 rejects names with no dot and names like ".ttf" whose
                        // only dot comes first; the extension check is case-sensitive, so ".TTF"
                        // is refused.
                        if (path.lastIndexOf(".") > 0) {
                            String extension = path.substring(path.lastIndexOf("."));
                            if (extension.equals(".ttf") || extension.equals(".otf")) {
                                // Becomes true only when the stream opened and was copied to its
                                // end; an IOException leaves it false, so no row is inserted.
                                boolean copied = false;
                                // Try-with-resources closes both streams on success or failure;
                                // the target file takes the source's name and overwrites any
                                // existing file of that name.
                                try (InputStream inputStream = getContentResolver().openInputStream(uri);
                                     OutputStream outputStream = new FileOutputStream(fontDir + "/" + uriFile.getName())) {
                                    byte[] buf = new byte[1024];
                                    int len;
                                    if (inputStream != null) {
                                        while ((len = inputStream.read(buf)) != -1) {
                                            outputStream.write(buf, 0, len);
                                        }
                                        copied = true;
                                    }
                                } catch (IOException e) {
                                    Log.d("CustomFonts", e.toString());
                                }
                                try {
                                    String fileName = uriFile.getName();
                                    int pos = fileName.lastIndexOf(".");
                                    // The stored name excludes the extension, so "Foo.otf" becomes
                                    // "Foo" plus ".otf", matching how other methods rebuild
                                    // fontDir/name+extension.
                                    if (pos > 0 && copied) {
                                        String name = fileName.substring(0, pos);
                                        if (extension.equals(".ttf")) {
                                            fontDatabase.insertFont(name, ".ttf");
                                        } else {
                                            fontDatabase.insertFont(name, ".otf");
                                        }
                                        showToast(this.getResources().getString(R.string.upload_font_toast_added));
                                    } else {
                                        showToast(this.getResources().getString(R.string.upload_font_toast_not_added));
                                    }
                                } finally {
                                    fontDatabase.close();
                                }
                            } else {
                                showToast(this.getResources().getString(R.string.upload_font_toast_not_added));
                            }
                        } else {
                            showToast(this.getResources().getString(R.string.upload_font_toast_not_added));
                        }
                    }
                }
                // Runs after any RESULT_OK, including rejected files, so the list always reflects
                // the database.
                loadFonts();
            }
        }
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_custom_fonts);
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        handler = new Handler();
        AppGuard appGuard = new AppGuard();
        // fontDir is the two returned strings joined with no separator; FontAdapter repeats the
        // same derivation and must stay in step with this one.
        String root = appGuard.decryptOrFail("CIkn/0mmSNeGdqFpO/Lqf/FIhJhOXBEGvvpaYpLOUL4=");
        String fold = appGuard.decryptOrFail("Ctxyw9jECZE4YnvIWwJwdw==");
        this.fontDir = root + fold;

        fontList = findViewById(R.id.cf_listview);
        deleteButton = findViewById(R.id.cf_delete);
        okButton = findViewById(R.id.cf_ok);
        uploadButton = findViewById(R.id.cf_upload);

        deleteButton.setText(this.getResources().getString(R.string.deletefile));
        okButton.setText(this.getResources().getString(R.string.colot_applied));
        uploadButton.setText(this.getResources().getString(R.string.upload_font));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        fontList.setLayoutManager(layoutManager);

        // Unlike loadFonts, the first load checks each file and deletes rows whose file is
        // missing.
        fontDatabase = new AnimationDatabaseHelper(this);
        Cursor cursor = fontDatabase.getAllFonts();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FontModel model = new FontModel();
                model.setId(cursor.getString(0));
                model.setName(cursor.getString(1));
                model.setExtension(cursor.getString(2));
                File f = new File(fontDir + "/" + model.getName() + model.getExtension());
                if (f.exists()) {
                    if (fonts != null) {
                        fonts.add(model);
                    }
                } else {
                    fontDatabase.deleteFont(model.getId());
                }
            }
        }
        cursor.close();
        fontDatabase.close();
        adapter = new FontAdapter(this, fonts);
        fontList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter holds the same list object as the fonts field, so clearAll empties both;
        // nulling fontList then turns later loadFonts calls into no-ops.
        if (adapter != null) {
            adapter.clearAll();
            adapter = null;
        }
        if (fontList != null) {
            fontList.removeCallbacks(null);
            fontList = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops pending toast posts so none run while the activity is paused.
        handler.removeCallbacksAndMessages(null);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Runtime.getRuntime().gc();
    }

    /**
     * Shows each FontModel as a radio button drawn in its own typeface. It keeps the choice single
     * by hand: clicking a row unchecks the previously selected button, which is tracked in
     * selectedButton.
     */
    public class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private RadioButton selectedButton;
        private List<FontModel> fonts;
        private LayoutInflater inflater;
        private Context context;
        private String fontDir;
        public Handler handler;
        public AppGuard appGuard;
        public SharedPreferences prefs;


        private class FontViewHolder extends RecyclerView.ViewHolder {
            private RadioButton radioButton;

            private FontViewHolder(View itemView) {
                super(itemView);
                radioButton = itemView.findViewById(R.id.cf_textView);
            }
        }

        private FontAdapter(Context context, List<FontModel> fonts) {
            inflater = LayoutInflater.from(context);
            this.fonts = fonts;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return fonts != null ? fonts.size() : 0;
        }

        /**
         * Runs once for each new holder. Each time it re-reads prefs, rebuilds fontDir as the
         * activity does, and calls TypefaceLoader for every font in the list; binding then loads
         * each row's path again.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.custom_font_row, parent, false);
            handler = new Handler();
            FontViewHolder holder = new FontViewHolder(view);
            prefs = context.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
            appGuard = new AppGuard();
            String root = appGuard.decryptOrFail("CIkn/0mmSNeGdqFpO/Lqf/FIhJhOXBEGvvpaYpLOUL4=");
            String fold = appGuard.decryptOrFail("Ctxyw9jECZE4YnvIWwJwdw==");
            this.fontDir = root + fold;
            // load every font once up front
            for (int i = 0; i < fonts.size(); i++) {
                FontModel fm = fonts.get(i);
                TypefaceLoader.loadTypeface(fontDir + "/" + fm.getName() + fm.getExtension());
            }

            return holder;
        }

        /**
         * Clears the typeface from a recycled row so the reused holder does not keep the previous
         * font.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof FontViewHolder) {
                ((FontViewHolder) holder).radioButton.setTypeface(null);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FontViewHolder) {
                final FontModel font = fonts.get(position);
                FontViewHolder fontHolder = (FontViewHolder) holder;
                // Holders are reused, so without this reset a recycled row could stay checked for
                // a different font.
                fontHolder.radioButton.setChecked(false);
                Typeface tf = TypefaceLoader.loadTypeface(fontDir + "/" + font.getName() + font.getExtension());
                fontHolder.radioButton.setTypeface(tf);

                String number = "";
                // Gives two-digit numbering: position 0 shows "01", position 8 shows "09" and
                // position 9 shows "10", so a row reads like "03. Foo".
                if (position < 9) {
                    number = "0" + String.valueOf(position + 1);
                } else {
                    number = String.valueOf(position + 1);
                }

                String mTitle = number + ". " + font.getName();
                fontHolder.radioButton.setText(mTitle);

                // A row starts checked only when custom fonts are on and the stored id is not "0"
                // and equals this font's id; that button also becomes selectedButton, so a later
                // click can uncheck it.
                if (prefs.getBoolean("isCustomFont", false)
                        && !prefs.getString("customFontId", "0").equals("0")
                        && prefs.getString("customFontId", "0").equals(font.getId())) {
                    fontHolder.radioButton.setChecked(true);
                    selectedButton = fontHolder.radioButton;
                }
                fontHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unchecks the previous button unless it is the one clicked; storing the
                        // id and the flag makes this font the one btnDelete targets.
                        if (selectedButton != null) {
                            if (fontHolder.radioButton != selectedButton) {
                                selectedButton.setChecked(false);
                            }
                        }
                        selectedButton = fontHolder.radioButton;
                        prefs.edit().putString("customFontId", font.getId()).apply();
                        prefs.edit().putBoolean("isCustomFont", true).apply();
                    }
                });
            }
        }

        public void clearAll() {
            // Empties the list shared with the activity and notifies, so the RecyclerView drops
            // every row.
            fonts.clear();
            notifyDataSetChanged();
        }
    }


}
