/*
 * Renames a single artist or genre from a dialog. The serialized model argument sets which of the
 * two tags is edited, and only that field's input layout is shown. A text watcher enables OK only
 * while the trimmed text is non-empty and differs from the starting name. OK runs saveTags, which
 * writes through MusicDatabase on a new thread and shows the result on the main thread before
 * dismissing. onCreate sets the tag before onCreateDialog binds views. Pending saves are disposed
 * in onDestroyView, which also closes their progress dialog.
 */
package obrelia.s10.mp3player.tagger;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ArtistItem;
import obrelia.s10.mp3player.model.NamedItem;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.ThemeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaggerDialog extends DialogFragment {

    @BindView(R.id.new_artist_name)
    EditText artistEditText;
    @BindView(R.id.new_genre_name)
    EditText genreEditText;
    /**
     * At most one of artistTag and genreTag is set, chosen by the model type in onCreate; both
     * stay null for any other type.
     */
    private ArtistItem artistTag;
    private NamedItem genreTag;
    private MaterialDialog materialDialog;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The field that gets focus and the keyboard; null when the model is neither an artist nor a
     * genre.
     */
    private EditText activeEditText; // only have an active edit text
    private TextInputLayout artistLayout;
    private TextInputLayout genreLayout;
    private String originalArtist;
    private String originalGenre;

    // callback to enable/disable save button
    private ValidityListener enableSaveCallback = isValid -> materialDialog.getActionButton(DialogAction.POSITIVE)
            .setEnabled(isValid);

    public static TaggerDialog newInstance(Serializable model) {
        Bundle args = new Bundle();
        args.putSerializable("model", model);
        TaggerDialog dialogFragment = new TaggerDialog();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Serializable model = getArguments().getSerializable("model");

        // ArtistItem is checked first, so a model matching both types is edited as an artist.
        if (model instanceof ArtistItem) {
            this.artistTag = (ArtistItem) model;
        } else if (model instanceof NamedItem) {
            this.genreTag = (NamedItem) model;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing disposes any save still running, and its doOnDispose hook dismisses the
        // progress dialog.
        disposables.clear();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_tagger, null, false);
        // Binding must come before bindInputLayouts and populateFields, which both use the bound
        // edit texts.
        ButterKnife.bind(this, view);

        bindInputLayouts(view);

        // Runs before the dialog is built, so the initial setText happens before the watcher is
        // attached and the callback is not called while materialDialog is still null.
        populateFields(); // poplate with correct data

        materialDialog = new MaterialDialog.Builder(getContext()).customView(view, false).title(R.string.edit_tag)
                .positiveText(R.string.button_ok).onPositive((dialogInterface, i) -> {
                    logSave();
                    saveTags();
                }).negativeText(R.string.dialog_cancel).onNegative((dialogInterface, i) -> {
                    logCancel();
                    TaggerDialog.this.dismiss();
                }).autoDismiss(false).build();

        // OK starts disabled and is enabled only when a watcher reports a valid edit.
        materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        setupFocusListeners();

        return materialDialog;
    }

    /**
     * Sets nothing up when there is no active field.
     */
    private void setupFocusListeners() {
        if (activeEditText != null) {
            activeEditText.setOnFocusChangeListener((v, hasFocus) -> {
                //DialogFragment's Dialog window
                if (hasFocus) {
                    // Forces the keyboard open whenever the active field gains focus.
                    materialDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            materialDialog.setOnShowListener(dialogInterface -> {
                activeEditText.requestFocus();
            });

            // Hides the keyboard when the dialog closes for any reason.
            materialDialog.setOnDismissListener(dialogInterface -> {
                InputMethodManager imm = (InputMethodManager) activeEditText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
            });
        }
    }

    private void logCancel() {
        String tagType = currentTagType();
        Analytics2.trackEvent(getContext(), "Rename", tagType + "/Cancel");
    }

    private void logSave() {
        String tagType = currentTagType();
        Analytics2.trackEvent(getContext(), "Rename", tagType + "Save");
    }

    /**
     * Returns an empty string when neither tag is set, so analytics labels then carry no type.
     */
    private String currentTagType() {
        String tagType = "";
        if (artistTag != null) {
            tagType = "Artist";
        } else if (genreTag != null) {
            tagType = "Genre";
        }
        return tagType;
    }

    private void bindInputLayouts(View view) {

        artistLayout = findInputLayout(artistEditText);
        genreLayout = findInputLayout(genreEditText);

        if (artistTag != null) {
            activeEditText = artistEditText;
            artistLayout.setVisibility(View.VISIBLE);
            genreLayout.setVisibility(View.GONE);
        } else if (genreTag != null) {
            activeEditText = genreEditText;
            artistLayout.setVisibility(View.GONE);
            genreLayout.setVisibility(View.VISIBLE);
        } else {
            activeEditText = null;
        }
    }

    /**
     * Watchers are attached after setText, so each one captures the starting name, and typing back
     * to that name disables OK again.
     */
    void populateFields() { // get the passed-in data and store it in the editTexts
        if (artistTag != null) {
            this.originalArtist = artistTag.name;
            artistEditText.setText(originalArtist);
            artistEditText.setSelection(artistEditText.getText().length());
            artistEditText
                    .addTextChangedListener(new TaggerDialog.TextChangeWatcher(artistEditText, enableSaveCallback));
        }

        if (genreTag != null) {
            this.originalGenre = genreTag.name;
            genreEditText.setText(originalGenre);
            genreEditText.setSelection(genreEditText.getText().length());
            genreEditText
                    .addTextChangedListener(new TaggerDialog.TextChangeWatcher(genreEditText, enableSaveCallback));
        }

        // Both fields are tinted, including the hidden one.
        List<EditText> allEds = new ArrayList<>();
        allEds.add(artistEditText);
        allEds.add(genreEditText);

        // tint both edit texts with the theme color
        Context context = getContext();
        final int themeColor = Config.j(context, ThemeHelper.getThemeKey(context));

        ButterKnife.apply(allEds, (view, index) -> {
            com.afollestad.materialdialogs.internal.MDTintHelper.setTint(view, themeColor);
        });
    }

    private void saveTags() {

        // Not cancelable, so it stays until the subscriber dismisses it or the save is disposed.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getResources().getString(R.string.saving_tags));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show(); // progress while we save, then dismiss

        // Runs on a new thread; the result is observed on the main thread.
        Disposable disposable = Single.create((SingleOnSubscribe<Boolean>) emitter -> {

            // get values directly from edittexts
            String newArtistName = artistEditText.getText().toString().trim();
            String newGenreName = genreEditText.getText().toString().trim();

            boolean artistTagChanged = false;
            boolean genreTagChanged = false;

            // Only the field of the current tag is compared. Example: original "Rock" and typed "
            // Rock " trim to the same text, so nothing changes and false is emitted; the original
            // name itself is not trimmed.
            if (artistTag != null) {
                if ((originalArtist != null) && (newArtistName != null) && !originalArtist
                        .equals(newArtistName)) {
                    artistTagChanged = true;
                }
            } else if (genreTag != null) {
                if ((originalGenre != null) && (newGenreName != null) && !originalGenre
                        .equals(newGenreName)) {
                    genreTagChanged = true;
                }
            }

            // False leads to the rename_failed toast.
            if (!artistTagChanged && !genreTagChanged) {
                emitter.onSuccess(false); // tag hasn't changed
                return;
            }

            if (artistTagChanged) {
                // Gets or creates the target artist id, then moves the old artist's songs to it; a
                // failed move emits false.
                long artistId =
                        MusicDatabase.getInstance().getOrCreateArtistId(newArtistName);

                if (artistId != -1) {
                    boolean completed = MusicDatabase.getInstance()
                            .updateSongsArtist(artistTag.itemId, artistId, newArtistName);
                    if (!completed) {
                        emitter.onSuccess(completed);
                        return;
                    }
                }
            } else if (genreTagChanged) {
                int genreId = MusicDatabase.getInstance()
                        .getOrCreateGenreId(newGenreName);

                if (genreId != -1) {
                    // The same id means nothing needs remapping; otherwise the old genre id is
                    // replaced by the new one.
                    if (genreId == genreTag.itemId || MusicDatabase.getInstance()
                            .replaceGenreId(genreTag.itemId, genreId)) {
                        // genre already mapped, or remapped successfully
                    } else {
                        Log.e("TaggerDialog", "update  genre and audio map failed");
                        emitter.onSuccess(false);
                    }
                } else {
                    Log.e("TaggerDialog", "Update genre failed");
                    emitter.onSuccess(false); // fail
                }
            }

            emitter.onSuccess(true);
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(progressDialog::dismiss)
                .subscribe(success -> {
                    // The result is shown only while the fragment is resumed. The progress
                    // dialog is always dismissed.
                    progressDialog.dismiss();
                    // The toast and dismiss happen only while the fragment is resumed; otherwise
                    // the dialog stays open.
                    if (isResumed()) {

                        if (success) {
                            Toast.makeText(getContext(), R.string.rename_success, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), R.string.rename_failed, Toast.LENGTH_LONG).show();
                        }
                        TaggerDialog.this.dismiss();
                    }
                }, exception -> {
                    progressDialog.dismiss();
                    if (isResumed()) {
                        Toast.makeText(getContext(), R.string.rename_failed, Toast.LENGTH_LONG).show();
                        TaggerDialog.this.dismiss();
                    }
                    ThrowableExtension.printStackTrace(exception);
                });

        // Tracked so onDestroyView can dispose a save still in progress.
        disposables.add(disposable);
    }

    /**
     * Any exception thrown by show is printed and swallowed, and the dialog is then not shown.
     */
    public void showSafely(FragmentManager manager) {
        try {
            show(manager, "TaggerDialog");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns null when the parent is neither kind of wrapper.
     */
    private TextInputLayout findInputLayout(EditText editText) {
        // the TextInputLayout may wrap the EditText directly or through a FrameLayout
        if (editText.getParent() instanceof TextInputLayout) {
            return (TextInputLayout) editText.getParent();
        } else if (editText.getParent() instanceof FrameLayout) {
            return (TextInputLayout) editText.getParent().getParent();
        } else {
            return null;
        }
    }

    interface ValidityListener {

        void onValidityChanged(boolean valid);
    }

    /**
     * Compares against the text the field held when the watcher was attached.
     */
    private static class TextChangeWatcher implements TextWatcher {

        private String originalText;
        private TaggerDialog.ValidityListener callback;

        public TextChangeWatcher(EditText et, ValidityListener callback) {
            this.originalText = et.getText().toString();
            this.callback = callback;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString().trim();
            // Example: with original "Pop", "" is invalid, "Pop " trims to "Pop" and is invalid,
            // and "Jazz" is valid.
            boolean textIsValid = !TextUtils.isEmpty(text) && !text.equals(originalText);
            callback.onValidityChanged(textIsValid);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }
}
