/*
 * Shows one album's media in a grid whose cells are drawn by MediaGridAdapter from a Cursor that a
 * loader fills. The fragment keeps no selection of its own. onAttach takes the host's
 * SelectionProvider, and onActivityCreated hands that shared SelectedItemCollection to the
 * adapter, so the host and the grid see the same picks. onCreateView makes only a bare
 * RecyclerView. The layout manager, spacing, adapter and loader are set up in onActivityCreated,
 * after which onLoadFinished and onLoaderReset swap cursors in the adapter.
 */
package com.aldevan.internal.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevan.AppResources;
import com.aldevan.internal.entity.Album;
import com.aldevan.internal.entity.SelectionSpec;
import com.aldevan.internal.loader.MediaLoaders;
import com.aldevan.internal.model.SelectedItemCollection;
import com.aldevan.internal.ui.adapter.MediaGridAdapter;

/**
 * The grid of one album's photos and videos. The selection lives in the hosting activity, which
 * provides it through {@link SelectionProvider}; a host that is also a
 * {@link MediaGridAdapter.OnSelectionChangedListener} hears every change.
 */
public class AlbumMediaFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARGS_ALBUM = "args_album";
    /**
     * Key under which the LoaderManager keeps this fragment's media loader. onActivityCreated
     * starts it and onDestroyView destroys it.
     */
    private static final int LOADER_ID = 2;

    private RecyclerView recyclerView;
    private MediaGridAdapter adapter;
    private SelectionProvider selectionProvider;

    /** Gives the fragment the selection of its host. */
    public interface SelectionProvider {
        SelectedItemCollection getSelectionState();
    }

    public static AlbumMediaFragment newInstance(Album album) {
        AlbumMediaFragment fragment = new AlbumMediaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ALBUM, album);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later in onActivityCreated, where the provider's
        // selection is first needed.
        if (!(context instanceof SelectionProvider)) {
            throw new IllegalStateException("The host of AlbumMediaFragment must be a SelectionProvider");
        }
        selectionProvider = (SelectionProvider) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setHasFixedSize(true);
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getContext();
        SelectionSpec spec = SelectionSpec.getInstance();
        int spanCount = spec.spanCount;
        // When an expected cell width is set, it replaces the fixed span count: a 1080 px screen
        // over a 360 px cell gives 3 columns. The max keeps one column when the screen is under
        // half a cell wide, where rounding would give 0.
        if (spec.gridExpectedSize > 0) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            spanCount = Math.max(1, Math.round(screenWidth / (float) spec.gridExpectedSize));
        }
        recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        int spacing = context.getResources().getDimensionPixelSize(AppResources.DimenRes.media_grid_spacing);
        recyclerView.addItemDecoration(new GridSpacing(spanCount, spacing));

        // The adapter gets the host's collection itself, so picks made in the grid change the
        // host's state directly.
        adapter = new MediaGridAdapter(context, selectionProvider.getSelectionState(), recyclerView);
        if (getActivity() instanceof MediaGridAdapter.OnSelectionChangedListener) {
            adapter.setListener((MediaGridAdapter.OnSelectionChangedListener) getActivity());
        }
        recyclerView.setAdapter(adapter);
        // The fragment arguments become the loader's args, which is how onCreateLoader finds the
        // album.
        getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    /** Shows the selection again after it was changed elsewhere. */
    public void refreshSelection() {
        // adapter stays null until onActivityCreated, so an earlier call does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = args.getParcelable(ARGS_ALBUM);
        return MediaLoaders.createMediaLoader(getContext(), album);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Empties the grid so no cell reads the cursor the loader is letting go of.
        adapter.swapCursor(null);
    }

    /** Even gaps of {@code spacing} pixels between the cells of a grid. */
    private static final class GridSpacing extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int spacing;

        GridSpacing(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The left and right insets split each gap so every cell loses the same width. With 3
            // columns and 12 px, the columns get 0/8, 4/4 and 8/0, so each cell gives up 8 px.
            // Each inner gap is 12 px and the outer edges get none.
            int position = parent.getChildAdapterPosition(view);
            int column = position % spanCount;
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get a top gap, so the grid starts flush with the top.
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
