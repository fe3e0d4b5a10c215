/*
 * Lists one directory, given as a path argument, as its non-hidden subfolders followed by its
 * audio files, in a RecyclerView with pull-to-refresh. loadFiles scans the disk on a new RxJava
 * thread and sends the results as messages to FileBrowserHandler. The handler holds the fragment
 * weakly, stores the list in files and pushes it into the adapter. One scan can post twice: first
 * the sorted entries, then, if any folder is present, a list carrying per-folder subfolder and
 * audio-file counts. Loading starts in onCreate, before any view exists, so viewActive decides
 * whether rows are redrawn and swipeRefresh may be null.
 */
package obrelia.mp3player.fragments;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AudioFiles;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.s10.mp3player.directory.DirectoryAdapter;
import obrelia.s10.mp3player.directory.DirectoryItem;
import obrelia.s10.mp3player.repository.TagReader;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileBrowserFragment extends BaseFragment2 implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Absolute form of the path argument. Null or empty means there is nothing to browse, and the
     * view backs out.
     */
    private String path;
    private DirectoryAdapter adapter;
    /**
     * Last list received by the handler; it stays null until the first scan result arrives, and
     * onCreate checks this before loading.
     */
    private List<DirectoryItem> files;

    /**
     * Built with the no-arg Handler constructor, so messages are handled on the looper of the
     * thread that constructs the fragment.
     */
    private final FileBrowserHandler handler = new FileBrowserHandler(this);
    private SwipeRefreshLayout swipeRefresh;
    private boolean sendPageView;
    /**
     * Holds in-flight scans so onDestroyView can cancel them.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True from the end of onCreateView until onDestroyView; the handler calls
     * notifyDataSetChanged only while it is set.
     */
    private boolean viewActive;

    public FileBrowserFragment() {
    }

    public static FileBrowserFragment newInstance(String dirPath, boolean sendPv) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("path", dirPath);
        args.putBoolean("sendPV", sendPv);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.getThemeKey(AppContext.getInstance().getAppContext());

        final Bundle args = getArguments();
        if (args != null) {
            path = args.getString("path");
            sendPageView = args.getBoolean("sendPV");
            if (!TextUtils.isEmpty(path)) {
                // Resolved to an absolute path so it compares directly with the external storage
                // root's absolute path in onCreateView.
                path = new File(path).getAbsolutePath();
            }
        }

        adapter = new DirectoryAdapter(getActivity());
        // files is null on a fresh instance, so each creation triggers one scan.
        if (files == null) {
            loadFiles();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final boolean sendPv = sendPageView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_list_refresh, container, false);

        // Without a path the fragment backs out and returns the bare layout, leaving swipeRefresh
        // null and viewActive false; later callbacks null-check swipeRefresh for this case.
        if (TextUtils.isEmpty(path)) {
            getActivity().onBackPressed();
            return rootView;
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        //初始化toolbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.tb_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        FragmentActivity activity = getActivity();
        String themeName = ThemeHelper.getThemeKey(activity);
        // When Config.h returns -1, the subtitle is wrapped in a font tag colored from Config.p.
        // For an opaque color such as 0xFF336699, toHexString gives ff336699, and substring(2)
        // drops the alpha to leave 336699.
        if (Config.h(getActivity(), themeName) == -1)
            actionBar.setSubtitle(Html.fromHtml("<font color='#" + Integer.toHexString(Config.p(activity, themeName)).substring(2) + "'>" + path + "</font>"));
        else
            actionBar.setSubtitle(path);//设置初始默认标题为路径
        if (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))//非主目录的标题显示文件夹名称，主目录的显示Storage(自己定的)
            actionBar.setTitle(R.string.storage);
        else
            actionBar.setTitle(MpUtils.extractFileName(path));

        // Enables this fragment's menu callbacks so onCreateOptionsMenu can strip the ads and
        // search items.
        setHasOptionsMenu(true);
        viewActive = true;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String themeName = ThemeHelper.getThemeKey(getActivity());
        // Applies the current theme once the view hierarchy exists.
        com.afollestad.appthemeengine.ATE.apply(getActivity(), themeName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.action_ads);
        menu.removeItem(R.id.action_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isActive comes from the base class; when it is false, the selection is reported
        // unhandled without reaching super.
        if (!isActive()) return false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation acts as back unless the fragment is stopped; the event still falls
                // through to super afterwards.
                if (!isStopped()) {
                    getActivity().onBackPressed();
                }
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null when onCreateView backed out or the view is gone. Stopping the spinner here keeps
        // it from running while paused.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        // clear() cancels running scans but keeps the composite usable, so a later loadFiles can
        // add to it again.
        disposables.clear();
        // From here on, the handler still stores results but skips notifyDataSetChanged.
        viewActive = false;
        if (swipeRefresh != null) {
            // Drops the listener and the reference so this fragment no longer reaches the
            // destroyed view.
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onRefresh() {
        // Rescans the same directory; the handler turns the spinner off when the first result
        // arrives.
        loadFiles();
    }

    /**
     * Scans path off the main thread and posts each result through handler as what 0, with the
     * list as obj. Each call gets its own thread from Schedulers.newThread, so the list shown is
     * whichever message the handler processes last.
     */
    private void loadFiles() {
        disposables.add(io.reactivex.Completable.fromAction(() -> {
            // With no path, the scan returns without posting any result.
            if (path == null)
                return;
            // Keeps folders whose names don't start with a dot and files that
            // AudioFiles.isAudioFile accepts; everything else is dropped before any item is built.
            final File[] list = new File(path).listFiles(new FileFilter() {
                @Override
                public boolean accept(final File f) {
                    if (f.isDirectory()) {
                        return !f.getName().startsWith(".");
                    }
                    return AudioFiles.isAudioFile(f.getName());
                }
            });

            // listFiles returns null when path is not a readable directory. An empty list is
            // posted so the adapter clears and the spinner stops.
            if (list == null) {
                handler.obtainMessage(0, new ArrayList<>(0)).sendToTarget();
                return;
            }

            // One TagReader serves every playable file in this scan.
            TagReader tagReader = new TagReader(AppContext.getInstance().getAppContext());
            final List<DirectoryItem> dirs = new ArrayList<>(list.length);
            boolean hasDirectories = false;
            for (File item : list) {
                // Entries deleted between the listing and this loop are skipped.
                if (!item.exists()) {
                    continue;
                }
                DirectoryItem directoryItem = new DirectoryItem();
                directoryItem.path = item.getAbsolutePath();
                directoryItem.name = item.getName();
                directoryItem.hasContents = item.isDirectory();
                if (directoryItem.hasContents) {
                    hasDirectories = true;
                } else if (AudioFiles.isAudioFile(directoryItem.name)) {
                    directoryItem.isPlayable = true;
                    directoryItem.type = tagReader.readType(directoryItem.path);
                }
                dirs.add(directoryItem);
            }
            // Raw Comparator: the Object overload casts and delegates to the typed overload.
            // Folders sort before files. Within each group, names compare lowercased in
            // Locale.ENGLISH so the order doesn't shift with the device locale, and equal
            // lowercased names fall back to case-sensitive order. Example: b.mp3, Music, a.mp3 and
            // A.mp3 sort to Music, A.mp3, a.mp3, b.mp3.
            Collections.sort(dirs, new Comparator() {

                public int compare(final Object object1, final Object object2) {
                    return compare((DirectoryItem) object1,
                            (DirectoryItem) object2);
                }

                public int compare(final DirectoryItem object1,
                                   final DirectoryItem object2) {

                    if (object1.hasContents && !object2.hasContents) {
                        return -1;
                    } else if (!object1.hasContents && object2.hasContents) {
                        return 1;
                    } else {
                        String o1 = object1.name;
                        String o2 = object2.name;
                        if (object1.name != null) {
                            o1 = object1.name.toLowerCase(Locale.ENGLISH);
                        }
                        if (object2.name != null) {
                            o2 = object2.name.toLowerCase(Locale.ENGLISH);
                        }
                        if (!o1.equals(o2)) {
                            return o1.compareTo(o2);
                        } else {
                            if (object1.name != null) {
                                return object1.name.compareTo(object2.name);
                            } else {
                                return -1;
                            }

                        }
                    }
                }
            });

            // The first result goes out before the slower folder counting, so the list appears
            // without waiting for it.
            handler.obtainMessage(0, dirs).sendToTarget();

            // A second pass runs only when at least one folder is listed.
            if (hasDirectories) {
                final List<DirectoryItem> newList = new ArrayList<>(dirs.size());
                for (final DirectoryItem oldItem : dirs) {
                    // The second list is built from copy() results, and only folder entries get
                    // counts.
                    final DirectoryItem newItem = oldItem.copy();
                    newList.add(newItem);
                    if (newItem.hasContents) {
                        // Counts start at zero, and the folder stays marked empty until its
                        // listing shows entries.
                        newItem.subFolderCount = 0;
                        newItem.mediaFileCount = 0;
                        newItem.isEmpty = true;
                        File dir = new File(newItem.path);
                        File[] listFiles = dir.listFiles();

                        // Null covers unreadable folders, which stay marked empty with zero
                        // counts.
                        if (listFiles == null || listFiles.length == 0) {
                            continue;
                        }
                        // Any entry, hidden ones included, clears isEmpty. For example, a folder
                        // holding only .nomedia is non-empty with both counts at 0.
                        newItem.isEmpty = false;
                        for (File file : listFiles) {
                            // Hidden entries are not counted. Non-hidden subfolders all count, but
                            // files count only if they are audio.
                            if (file.getName().startsWith(".")) {
                                continue;
                            }
                            if (file.exists()) {
                                if (file.isDirectory()) {
                                    newItem.subFolderCount++;
                                } else if (AudioFiles.isAudioFile(file.getName())) {
                                    newItem.mediaFileCount++;
                                }
                            }
                        }
                    }
                }
                // Once the handler processes it, the counted list replaces the first one in the
                // adapter.
                handler.obtainMessage(0, newList).sendToTarget();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {

                }, e -> ThrowableExtension.printStackTrace(e)));

    }

    /**
     * Delivers scan results to the fragment. It holds only a weak reference, so a pending message
     * doesn't keep a destroyed fragment reachable. Messages are discarded once the fragment is
     * collected or isActive is false.
     */
    private static final class FileBrowserHandler extends Handler {
        private WeakReference<FileBrowserFragment> fragmentRef;


        public FileBrowserHandler(FileBrowserFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (fragmentRef == null)
                return;

            final FileBrowserFragment browserFragment = fragmentRef.get();
            if (browserFragment == null || !browserFragment.isActive()) {
                return;
            }
            // A null obj is ignored; each list loadFiles posts is non-null, including the empty
            // one.
            if (msg.obj != null) {
                browserFragment.files = (List<DirectoryItem>) msg.obj;
                browserFragment.adapter.setItems(browserFragment.files);
                // Adapter items are always replaced, but rows are redrawn only while a view
                // exists.
                if (browserFragment.viewActive) {
                    browserFragment.adapter.notifyDataSetChanged();
                }

                // Any result ends a pull-to-refresh, including the early first-pass list.
                if (browserFragment.swipeRefresh != null && browserFragment.swipeRefresh.isRefreshing()) {
                    browserFragment.swipeRefresh.setRefreshing(false);
                }
            }
            super.handleMessage(msg);
        }
    };
}
