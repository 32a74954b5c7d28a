/*
 * Builds a dialog that lists win tallies for pairs of teams, taken from the game configuration,
 * with one button that opens the game records screen and one that closes. The constructor loads
 * the configuration and creates the dialog once. Each show() call displays it, styles its buttons
 * and asks the configuration for the scores again. An inner ArrayAdapter turns each
 * ScoreboardEntry into a row with two team names and two win counts.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Show the score board.
 */
public class Scoreboard {
	AlertDialog dialog;
	View customView;
	GameConfig gameConfig;
	Activity activity;
	
	public Scoreboard(final Activity activity, CarromDbAdapter dbAdapter) {
		gameConfig = new GameConfig(dbAdapter);
		gameConfig.loadConfigs();
		
		this.activity = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		customView = inflater.inflate(R.layout.dialog_scoreboard, null);		
		builder.setView(customView);

		builder.setPositiveButton(R.string.game_records, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   Intent intent = new Intent(activity, GameRecordsActivity.class);
				   activity.startActivity(intent);
			   }
		});

	    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			   // Nothing to do here: a button set through the builder dismisses the dialog by
			   // itself.
			   public void onClick(DialogInterface dialog, int id) {
			   }
		});
		
		dialog = builder.create();
	}
	
	public void show() {
		dialog.show();
		// Buttons are fetched only after show(), because an AlertDialog creates its button views
		// when first shown; the null checks cover a button that is absent.
		Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (null != btnOk) {
			btnOk.setBackgroundResource(R.drawable.dialog_button);
		}
		Button btnCancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (null != btnCancel) {
			btnCancel.setBackgroundResource(R.drawable.dialog_button);
		}
		
		ListView list = (ListView) customView.findViewById(R.id.list);
		TextView empty = (TextView) customView.findViewById(R.id.empty);
		List <ScoreboardEntry> scores = gameConfig.getScores();
		// An empty list hides the ListView and shows the placeholder text instead; otherwise a new
		// adapter is attached every time the dialog opens.
		if (scores.size() > 0) {
			list.setAdapter(new ScoreboardAdapter(activity, R.layout.row_scoreboard, scores));
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.INVISIBLE);
		}
		else {
			list.setVisibility(View.INVISIBLE);
			empty.setVisibility(View.VISIBLE);
		}	
	}	
	
	private class ScoreboardAdapter extends ArrayAdapter<ScoreboardEntry> {

		private List <ScoreboardEntry> items;
		Context context;
		
        public ScoreboardAdapter(Context context, int textViewResourceId, List<ScoreboardEntry> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row view is reused when the list offers one; a fresh row is inflated
                // only when it does not.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.row_scoreboard, null);
                }
                ScoreboardEntry o = items.get(position);
                if (o != null) {
                    TextView team1 = (TextView) v.findViewById(R.id.team1);
                    TextView team2 = (TextView) v.findViewById(R.id.team2);
                    TextView win1 = (TextView) v.findViewById(R.id.win1);
                    TextView win2 = (TextView) v.findViewById(R.id.win2);
                    team1.setText(o.team1Str);
                    team2.setText(o.team2Str);
                    // Each side shows wins followed by rwins in parentheses, e.g. wins1 = 3 and
                    // rwins1 = 1 gives "3 (1)".
                    win1.setText("" + o.wins1 + " (" + o.rwins1 + ")");
                    win2.setText("" + o.wins2 + " (" + o.rwins2 + ")");
                }
                return v;
        }
		
	}
}
