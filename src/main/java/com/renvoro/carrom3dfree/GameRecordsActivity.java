/*
 * Shows a list of past game records. The activity only sets its layout. The nested fragment opens
 * the scoreboard database on each resume, reads every row from fetchAllScoresOrdered into
 * ScoreLine objects, and binds them to its list through ScorecardAdapter. It closes the database
 * on pause.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameRecordsActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_records);
	}

	public static class PlaceholderFragment extends ListFragment implements View.OnClickListener {

		ScoreBoardDbAdapter scoreDbAdapter = null;
		List<ScoreLine> scoreLines = null;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_game_records,
					container, false);
			rootView.findViewById(R.id.button_back).setOnClickListener(this);
			return rootView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_back:
				onClickBack(v);
				break;
			default:
				break;
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			scoreDbAdapter = new ScoreBoardDbAdapter(getActivity());
			scoreDbAdapter.open();
			// A new list on each resume stops rows being added twice when the screen is shown
			// again.
			scoreLines = new ArrayList<ScoreLine>();
			loadScoreboard();
		}

		@Override
		public void onPause() {
			super.onPause();
			// Closing database connection
			if (scoreDbAdapter != null) {
				scoreDbAdapter.close();
			}
		}

		void loadScoreboard() {
			Cursor cursor = scoreDbAdapter.fetchAllScoresOrdered();
			if (cursor != null) {
				cursor.moveToFirst();
			}
			// Column 1 is read as a yyyy-MM-dd HH:mm:ss timestamp and shown as MM/dd/yy; if it
			// fails to parse, the current date is shown instead.
			SimpleDateFormat sdfinput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			while (cursor != null && !cursor.isAfterLast()) {
				Date d = new Date();
				try {
					d = sdfinput.parse(cursor.getString(1));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String dateCreated = sdf.format(d);
				// Columns 0, 4 and 5 are read as ints and columns 2 and 3 as team names, in the
				// order the ScoreLine constructor takes them.
				ScoreLine scoreLine = new ScoreLine(cursor.getInt(0),
												dateCreated,
												cursor.getString(2),
												cursor.getString(3),
												cursor.getInt(4),
												cursor.getInt(5));
				scoreLines.add(scoreLine);
				cursor.moveToNext();
			}
			// The cursor is closed once all rows are copied, since the adapter works only from the
			// list.
			if (cursor != null) {
				cursor.close();
			}

			ScorecardAdapter adapter = new ScorecardAdapter(getActivity(), R.layout.row_game_records, scoreLines);
			setListAdapter(adapter);
		}

		/**
		 * The back button finishes the hosting activity.
		 */
		public void onClickBack(View view) {
			getActivity().finish();
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		class ScorecardAdapter extends ArrayAdapter<ScoreLine> {

			private List<ScoreLine> items;

			public ScorecardAdapter(Context context, int textViewResourceId, List<ScoreLine> items) {
				super(context, textViewResourceId, items);
				this.items = items;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// Reuses a recycled row view when one is given and inflates a new one only
				// otherwise.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.row_game_records, null);
				}
				ScoreLine o = items.get(position);
				if (o != null) {
					TextView dateText = (TextView) v.findViewById(R.id.textView1);
					TextView team1Text = (TextView) v.findViewById(R.id.textView2);
					TextView team2Text = (TextView) v.findViewById(R.id.textView3);
					dateText.setText(o.date1);
					// Each team is shown with its score in parentheses.
					team1Text.setText(o.team1 + " (" + o.score1 + ")");
					team2Text.setText(o.team2 + " (" + o.score2 + ")");
				}
				return v;
			}
		}
	}
}
