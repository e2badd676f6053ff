/*
 * Shows the installed packages that are not system apps in a checkable list and sends an uninstall
 * request for each checked one. Checks live in mSelected by package name, not by row, so they
 * survive the adapter being refilled. getView reads that set each time a row is drawn, so every
 * change to it is followed by notifyDataSetChanged. onResume reloads the list through loadApps,
 * which also drops the checks of packages that are gone.
 */
package com.gallalor.taskmanagerpro;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.util.HashSet;
import java.util.List;

/**
 * Lists the installed apps that are not system apps; the checked ones can be uninstalled.
 */
public class AppManagerActivity extends ListActivity implements View.OnClickListener {

    /**
     * Filled only by loadApps; its rows are inflated from app_item in getView.
     */
    private ArrayAdapter<PackageInfo> mAdapter;
    /**
     * Package names of the checked rows.
     */
    private HashSet<String> mSelected = new HashSet<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appmanager);
        mAdapter = new ArrayAdapter<PackageInfo>(this, R.layout.app_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one; inflate gets false so the row
                // is not attached to parent here.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.app_item, parent, false);
                // The checkbox state comes from mSelected, not from the view, so a recycled row
                // never carries over another package's check.
                PackageInfo info = getItem(position);
                PackageManager pm = getPackageManager();
                ((ImageView) view.findViewById(R.id.img_app_icon))
                        .setImageDrawable(info.applicationInfo.loadIcon(pm));
                ((TextView) view.findViewById(R.id.app_name))
                        .setText(info.applicationInfo.loadLabel(pm));
                ((TextView) view.findViewById(R.id.app_version)).setText(info.versionName);
                ((CheckBox) view.findViewById(R.id.ckb_app))
                        .setChecked(mSelected.contains(info.packageName));
                return view;
            }
        };
        setListAdapter(mAdapter);
        findViewById(R.id.btn_uninstall).setOnClickListener(this);
        findViewById(R.id.btn_sel_all).setOnClickListener(this);
        findViewById(R.id.btn_desel_all).setOnClickListener(this);
    }

    /**
     * Reloads the list, so that an uninstalled app drops out and its check with it.
     */
    private void loadApps() {
        // Change notifications are held off during the refill, so the list is redrawn once, at the
        // end.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        HashSet<String> present = new HashSet<String>();
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : packages) {
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            mAdapter.add(info);
            present.add(info.packageName);
        }
        // Example: checks {a, b} with only a still installed leave {a}, so the uninstall button
        // never asks for a package that is gone.
        mSelected.retainAll(present);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String pkg = mAdapter.getItem(position).packageName;
        // remove returns false when pkg was not checked, so one click toggles: an unchecked row
        // becomes checked and a checked one unchecked.
        if (!mSelected.remove(pkg))
            mSelected.add(pkg);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_uninstall:
                // With nothing checked the user gets a toast and no intent is started.
                if (mSelected.isEmpty()) {
                    GlobalUtil.shortToast(this, R.string.toast_no_app_selected);
                    break;
                }
                // One ACTION_DELETE intent is started per checked package; mSelected is not
                // cleared here, and loadApps trims it when the screen resumes.
                for (String pkg : mSelected) {
                    startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
                }
                break;
            case R.id.btn_sel_all:
                // Checks every row the adapter holds now, by package name.
                for (int i = 0, len = mAdapter.getCount(); i < len; i++) {
                    mSelected.add(mAdapter.getItem(i).packageName);
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_desel_all:
                mSelected.clear();
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up installs and removals made while the screen was away,
        // such as the uninstalls started above.
        loadApps();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
