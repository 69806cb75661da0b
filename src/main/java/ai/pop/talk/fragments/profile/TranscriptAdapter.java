/*
 * Lists every language the presenter offers, ticks the one it reports as selected, and passes the
 * language of a tapped row to the presenter's selectLanguage.
 */
package ai.pop.talk.fragments.profile;

import ai.pop.talk.R;
import ai.pop.talk.language.SpeechLanguage;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TranscriptAdapter extends RecyclerView.Adapter<TranscriptViewHolder> {

  private final Context context;
  private final ProfileContract.Presenter presenter;

  public TranscriptAdapter(Context context, ProfileContract.Presenter presenter) {
    this.context = context;
    this.presenter = presenter;
  }

  @NonNull
  @Override
  public TranscriptViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
    return new TranscriptViewHolder(
        LayoutInflater.from(context).inflate(R.layout.transcript_row, viewGroup, false));
  }

  @Override
  public void onBindViewHolder(@NonNull TranscriptViewHolder transcriptViewHolder, int position) {
    final SpeechLanguage language = presenter.getLanguage(position);
    transcriptViewHolder.languageText.setText(language.getLocalizedName());
    // The selection is read from the presenter for each bound row, and a row gets the tick only if
    // its language is the very object that getSelectedLanguage returns.
    if (presenter.getSelectedLanguage() == language) {
      transcriptViewHolder.tickView.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE rather than GONE keeps the tick's space, so the text stays aligned from row to
      // row.
      transcriptViewHolder.tickView.setVisibility(View.INVISIBLE);
    }
    // Each bind replaces the listener, so a recycled row always selects the language it currently
    // shows.
    transcriptViewHolder.itemView.setOnClickListener(v -> onLanguageSelected(language, v));
  }

  private void onLanguageSelected(SpeechLanguage language, View v) {
    presenter.selectLanguage(language);
  }

  @Override
  public int getItemCount() {
    // The count comes from the presenter, which reports 0 when it holds no languages.
    return presenter.getLanguageCount();
  }
}
