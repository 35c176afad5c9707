package com.dorvanor.conference.jollibee;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;
import java.util.Map;

/**
 * Loads the README's example data, stubs/sample-data.json, into the stand-ins through their public
 * calls: the account (signed out again), the database tree and the files that storage serves.
 * Tests also sign the account in with signIn(), write and read the database with write(..) and
 * read(..), and read LiveData with values(..).
 */
public class SampleData {

    public static final String EVENT_ID = "summit2024";
    public static final String EMAIL = "attendee@example.com";
    public static final String PASSWORD = "jollibee2024";
    public static final String UID = "83bcd5eb1e37c1cc3df73ac95379";

    @SuppressWarnings("unchecked")
    public static void load() throws IOException {
        Map<String, Object> data;
        try (Reader reader = new FileReader("stubs/sample-data.json")) {
            data = new Gson().fromJson(reader, Map.class);
        }
        Map<String, String> account = (Map<String, String>) data.get("account");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(account.get("email"), account.get("password"));
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().setValue(data.get("database"));
        StorageReference bucket = ConferenceApplication.getInstance().getRootFirebaseStorage().getReference();
        for (Map.Entry<String, Object> file : ((Map<String, Object>) data.get("storage")).entrySet()) {
            bucket.child(file.getKey()).putBytes(Base64.getDecoder().decode((String) file.getValue()));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Loads the example data and signs its account in; returns its uid. */
    public static String signIn() throws IOException {
        load();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
        ShadowLooper.idleMainLooper();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Writes the JSON value (single quotes allowed) at the database path and lets it land. */
    public static void write(String path, String json) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(new Gson().fromJson(json, Object.class));
        ShadowLooper.idleMainLooper();
    }

    /** The database value at the path, as the stand-in holds it. */
    public static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** Every value the LiveData delivers until the main looper is idle. */
    public static <T> List<T> values(LiveData<T> liveData) {
        final List<T> values = new ArrayList<>();
        liveData.observeForever(new Observer<T>() {
            @Override
            public void onChanged(T value) {
                values.add(value);
            }
        });
        ShadowLooper.idleMainLooper();
        return values;
    }
}
