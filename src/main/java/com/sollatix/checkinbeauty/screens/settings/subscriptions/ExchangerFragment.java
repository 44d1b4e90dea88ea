/*
 * Reads one Firestore document once per onCreateView and turns each string in its sites list into
 * a tappable row under linearLayoutCompatSites, with a spinner shown until the read ends. The read
 * is asynchronous, so the view is returned empty and the rows arrive later through the success
 * listener. All rows share the single timeButtonClick field, so an accepted tap on one row also
 * blocks taps on every other row for the guard interval.
 */
package com.sollatix.checkinbeauty.screens.settings.subscriptions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sollatix.checkinbeauty.R;
import com.sollatix.checkinbeauty.Utils;
import com.sollatix.checkinbeauty.firestore.FirestoreSites;

/**
 * Lists the exchanger sites for paying a subscription, loaded from the Firestore document
 * utils/sites the way QiwiFragment loads its offers; tapping a site opens its link.
 */
public class ExchangerFragment extends Fragment {

    /**
     * Set from the inflater, then used later by the Firestore callbacks and the row click
     * listeners for toasts, strings and startActivity.
     */
    private Context context;
    private ProgressBar progressBar;
    private LinearLayoutCompat linearLayoutCompatSites;
    /**
     * Elapsed-realtime milliseconds of the last accepted row tap; starting at 0 lets the first tap
     * through once the device has been up longer than the guard.
     */
    private long timeButtonClick = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exchanger, container, false);
        context = inflater.getContext();

        progressBar = view.findViewById(R.id.progressBar);
        linearLayoutCompatSites = view.findViewById(R.id.linearLayoutCompatSites);

        progressBar.setVisibility(View.VISIBLE);
        // A missing or unmappable document and a failed request all hide the spinner and show the
        // same error toast.
        FirebaseFirestore.getInstance().collection("utils").document("sites").get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                progressBar.setVisibility(View.INVISIBLE);
                // exists() is checked first, so toObject runs only on a document that is stored.
                FirestoreSites firestoreSites = documentSnapshot.exists() ? documentSnapshot.toObject(FirestoreSites.class) : null;
                if (firestoreSites != null) {
                    // Rows are appended in list order; an empty list adds no rows and shows no
                    // toast.
                    for (String link : firestoreSites.getSites()) {
                        addSite(inflater, link);
                    }
                } else {
                    Log.d("FS", "firestoreSites is null");
                    Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                progressBar.setVisibility(View.INVISIBLE);
                Log.d("FS", "exc: " + e);
                Toast.makeText(context, context.getString(R.string.toast_get_sites_error), Toast.LENGTH_LONG).show();
            }
        });

        return view;
    }

    /** A row showing the site's address without its scheme; a tap opens the link. */
    private void addSite(LayoutInflater inflater, String link) {
        TextView textViewSite = (TextView) inflater.inflate(R.layout.row_exchanger_site, linearLayoutCompatSites, false);
        textViewSite.setText(link.replaceFirst("^https?://", ""));
        textViewSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a guard of 1000 ms, taps at 5000 ms and 5600 ms keep only the first.
                if (SystemClock.elapsedRealtime() - timeButtonClick < Utils.TIME_BUTTON_CLICK_PREVENT) {
                    return;
                }
                // Only accepted taps move the timestamp, so rapid repeated taps do not keep
                // extending the block.
                timeButtonClick = SystemClock.elapsedRealtime();

                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
        linearLayoutCompatSites.addView(textViewSite);
    }
}
