/*
 * Holds the views of one language row, looked up once when the row is created so that binding
 * doesn't search the layout again; the fields are package-private so that TranscriptAdapter can
 * set them.
 */
package ai.pop.talk.fragments.profile;

import ai.pop.talk.R;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TranscriptViewHolder extends RecyclerView.ViewHolder {

  final View rootView;
  final ImageView tickView;
  final TextView languageText;

  public TranscriptViewHolder(@NonNull View itemView) {
    super(itemView);
    this.rootView = itemView;
    tickView = itemView.findViewById(R.id.selection_tick);
    languageText = itemView.findViewById(R.id.transcript_language);

  }
}
