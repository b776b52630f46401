/*
 * Review screen for a Drive sync. It reads two lists of TotpData and a modification time from the
 * launching intent, and stamps that time onto every item as both its created and its modified
 * date. It then hands both lists, plus itself as the DriveSyncOptionInterface, to a
 * SyncOptionAdapter shown in a vertical RecyclerView. init must run first, because it binds the
 * views and sets up the toolbar.
 */
package com.minelix.authservice.helpers.driveSyncHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.authservice.R;
import com.minelix.authservice.controllers.base.BaseActivity;
import com.minelix.authservice.models.TotpData;
import com.minelix.authservice.viewHelpers.adapters.SyncOptionAdapter;

import java.util.ArrayList;

public class DriveSyncOptions extends BaseActivity implements DriveSyncOptionInterface {

  RecyclerView recyclerView;
  TextView titleTextView;
  ImageView backButton;
  ImageView faqImageView;
  Toolbar toolbar;
  /**
   * Both lists start empty in init and are then replaced by the intent extras. Either one becomes
   * null if the intent lacks that key, which the loops below check for.
   */
  ArrayList<TotpData> deletedList, syncedList;
  String timeModified;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_drive_sync_options);

    // Must run before the extras are read, since init assigns fresh empty lists and calling it
    // later would wipe the lists taken from the intent.
    init();
    Intent intent = getIntent();
    try {
      this.deletedList = intent.getParcelableArrayListExtra("TOTP_DATA");
      this.syncedList = intent.getParcelableArrayListExtra("SYNCED_LIST");
      this.timeModified = intent.getStringExtra("DATE_MODIFIED");
    } catch (Exception e) {
      e.printStackTrace();
    }
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    if (deletedList != null) {
      // Each item gets the same timestamp for both dates. With two deleted items and no
      // DATE_MODIFIED extra, all four dates become null.
      for (int i = 0; i < deletedList.size(); i++) {
        deletedList.get(i).setDateModified(timeModified);
        deletedList.get(i).setDateCreated(timeModified);
      }
    }
    if (syncedList != null) {
      for (int j = 0; j < syncedList.size(); j++) {
        syncedList.get(j).setDateModified(timeModified);
        syncedList.get(j).setDateCreated(timeModified);

      }
    }
    // Either list may still be null here. The adapter also receives this activity, which it uses
    // for the sync, merge and cancel callbacks.
    SyncOptionAdapter syncOptionAdapter = new SyncOptionAdapter(deletedList, syncedList, this);
    recyclerView.setAdapter(syncOptionAdapter);
    backButton.setOnClickListener(view -> onBackPressed());

  }


  private void init() {
    recyclerView = findViewById(R.id.drive_sync_option_recycler_view);
    titleTextView = findViewById(R.id.activity_faq_toolbar_title);
    backButton = findViewById(R.id.activity_faq_toolbar_close_button);
    faqImageView = findViewById(R.id.activity_faq_toolbar_help);
    toolbar = findViewById(R.id.activity_drive_sync_options_toolbar);
    deletedList = new ArrayList<>();
    syncedList = new ArrayList<>();
    setSupportActionBar(toolbar);
    titleTextView.setText("Sync Account Review");
    faqImageView.setVisibility(View.INVISIBLE);

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void sync() {
  }

  @Override
  public void merge() {
  }

  @Override
  public void cancelSync() {

  }
}
