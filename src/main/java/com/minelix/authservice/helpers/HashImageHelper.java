/*
 * Keeps one static lookup table from a title-cased service name to a built-in icon drawable. The
 * table is built when SetHashImages is called, or lazily by the first GetHashImages call. Callers
 * look a name up with get and treat a missing key as no icon.
 */
package com.minelix.authservice.helpers;

import android.content.Context;

import com.minelix.authservice.R;

import java.util.HashMap;

/**
 * Built-in account icons: display name (as StringHelper.toTitleCase gives it, e.g. "Digital
 * Ocean") to drawable id. "None" is not a key; it means "no icon".
 */
public class HashImageHelper {

    /**
     * Shared by all callers and null until the first SetHashImages call. GetHashImages returns
     * this very instance, so a caller that changes it changes what every later lookup sees.
     */
    private static HashMap<String, Integer> hashImages;

    public static void SetHashImages(Context context) {
        // The entries go into a local map, and the field is set only at the end, so the field
        // never points to a half-filled table. Calling again swaps in a whole new map.
        HashMap<String, Integer> map = new HashMap<>();
        // Keys match exactly and by case, so a name must be title-cased first:
        // toTitleCase("GITHUB") gives "Github", which finds its entry, while "GitHub" finds none.
        map.put("Amazon", R.drawable.account_name_amazon_256x);
        map.put("Angel List", R.drawable.account_name_angel_list_256x);
        map.put("Apple", R.drawable.account_name_apple_256x);
        map.put("Atlassian", R.drawable.account_name_atlassian_256x);
        map.put("Bitbucket", R.drawable.account_name_bitbucket_256x);
        map.put("Bitwarden", R.drawable.account_name_bitwarden_256x);
        map.put("Coinbase", R.drawable.account_name_coinbase_256x);
        map.put("Dashlane", R.drawable.account_name_dashlane_256x);
        map.put("Digital Ocean", R.drawable.account_name_digital_ocean_256x);
        map.put("Discord", R.drawable.account_name_discord_256x);
        map.put("Dropbox", R.drawable.account_name_dropbox_256x);
        map.put("Envato", R.drawable.account_name_envato_256x);
        map.put("Epic Games", R.drawable.account_name_epic_games_256x);
        map.put("Evernote", R.drawable.account_name_evernote_256x);
        map.put("Facebook", R.drawable.account_name_facebook_256x);
        map.put("Github", R.drawable.account_name_github_256x);
        map.put("Godaddy", R.drawable.account_name_godaddy_256x);
        map.put("Google", R.drawable.account_name_google_256x);
        map.put("Heroku", R.drawable.account_name_heroku_256x);
        map.put("Ifttt", R.drawable.account_name_ifttt_256x);
        map.put("Instagram", R.drawable.account_name_instagram_256x);
        map.put("Intuit", R.drawable.account_name_intuit_256x);
        map.put("Kickstarter", R.drawable.account_name_kickstarter_256x);
        map.put("Lastpass", R.drawable.account_name_lastpass_256x);
        map.put("Linkedin", R.drawable.account_name_linkedin_256x);
        map.put("Mailchimp", R.drawable.account_name_mailchimp_256x);
        map.put("Microsoft", R.drawable.account_name_microsoft_256x);
        map.put("Paypal", R.drawable.account_name_paypal_256x);
        map.put("Reddit", R.drawable.account_name_reddit_256x);
        map.put("Salesforce", R.drawable.account_name_salesforce_256x);
        map.put("Slack", R.drawable.account_name_slack_256x);
        map.put("Snapchat", R.drawable.account_name_snapchat_256x);
        map.put("Teamviewer", R.drawable.account_name_teamviewer_256x);
        map.put("Trello", R.drawable.account_name_trello_256x);
        map.put("Tumblr", R.drawable.account_name_tumblr_256x);
        map.put("Twitter", R.drawable.account_name_twitter_256x);
        map.put("Uber", R.drawable.account_name_uber_256x);
        map.put("Wordpress", R.drawable.account_name_wordpress_256x);
        map.put("Yahoo", R.drawable.account_name_yahoo_256x);
        map.put("Zoho", R.drawable.account_name_zoho_256x);
        hashImages = map;
    }

    /**
     * Never null: the map is filled on first use.
     */
    public static HashMap<String, Integer> GetHashImages() {
        if (hashImages == null) {
            // The body of SetHashImages never reads its context, which is why null can be passed
            // here. Two threads arriving together would each build a full map, and the later
            // assignment wins.
            SetHashImages(null);
        }
        return hashImages;
    }
}
