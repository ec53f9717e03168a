/*
 * Supplies the rows of an expandable information list with six fixed groups, addressed by the
 * position constants below: a general text, two service entries, three portal images, a row of
 * social links, contact details and legal text. getGroupView and getChildView switch on the group
 * position to pick the layout and content. getChildType hands the group position back as the view
 * type, so the list recycles a row only into a group that uses the same layout. Several child rows
 * get click handlers that open a web address, or an app link with a web fallback, through an
 * ACTION_VIEW intent on the stored context. One adapter is shared through getInstance, which
 * rebuilds it when the context changes.
 */
package de.ralrorix.catalog.information.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralrorix.catalog.R;
import de.ralrorix.catalog.helper.SLUBExpandableListAdapter;

public class InformationAdapter extends SLUBExpandableListAdapter {

    /**
     * Group positions. Each value is both the index of the group in the list and the child view
     * type, so they must stay 0 to 5 and agree with getGroupCount and getChildTypeCount.
     */
    public static final short INFOTEXT = 0;
    public static final short Service = 1;
    public static final short PORTALS = 2;
    public static final short SOCIAL = 3;
    public static final short CONTACT = 4;
    public static final short LEGAL = 5;
    /**
     * Caches the portal image view in the row's tag, so a recycled portal row skips the
     * findViewById lookup.
     */
    static class PortalViewHolder {
        ImageView portalImage;
    }
    /**
     * Process-wide single instance, built for the context of the screen that asked for it last.
     */
    private static InformationAdapter instance;
    /**
     * Serves strings and drawables, and starts activities from the click handlers created in
     * getChildView.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    private InformationAdapter(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A call with the same context gets the existing adapter back; another context, such as a
     * screen opened again, gets a new one built for it.
     */
    public static InformationAdapter getInstance(Context context) {
        // Compares by identity, so only the very same context object gets the existing adapter
        // back.
        if (instance == null || instance.context != context) {
            instance = new InformationAdapter(context);
        }
        return instance;
    }

    /**
     * Lets callers test a group position against the legal group without using the constant
     * themselves.
     */
    public boolean groupIsImprint(int groupPosition) {
        return groupPosition == LEGAL;
    }

    public boolean groupIsService(int groupPosition) {
        return groupPosition == Service;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has one child unless set otherwise: Service has 2 and PORTALS has 3,
        // matching the children built in getChildView. A position outside 0 to 5 also gets 1.
        int returnValue = 1;
        switch (groupPosition) {
            case INFOTEXT:
                break;
            case Service:
                returnValue = 2;
                break;
            case PORTALS:
                returnValue = 3;
                break;
            case SOCIAL:
                break;
            case CONTACT:
                break;
            case LEGAL:
                break;
        }
        return returnValue;
    }

    @Override
    public int getGroupCount() {
        return 6;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertedView, ViewGroup parent) {
        // All headers share one layout, so any recycled header can be reused and only its title
        // changes.
        if (convertedView == null) {
            convertedView = layoutInflater.inflate(R.layout.list_groupheader_withoutindicator, null);
        }
        TextView titleTV = (TextView) convertedView.findViewById(R.id.grouptitle);
        switch (groupPosition) {
            case INFOTEXT:
                titleTV.setText(context.getString(R.string.generalInfoHeader));
                break;
            case Service:
                titleTV.setText(context.getString(R.string.serviceInfoHeader));
                break;
            case PORTALS:
                titleTV.setText(context.getString(R.string.portalInfoHeader));
                break;
            case SOCIAL:
                titleTV.setText(context.getString(R.string.socialInfoHeader));
                break;
            case CONTACT:
                titleTV.setText(context.getString(R.string.contactInfoHeader));
                break;
            case LEGAL:
                titleTV.setText(context.getString(R.string.imprintHeader));
                break;
        }
        // Expands the group each time its header is bound, so children show without a tap, and a
        // group the user collapses is expanded again the next time its header is drawn. The parent
        // must be an ExpandableListView, or this cast throws ClassCastException.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        expandableListView.expandGroup(groupPosition);
        return convertedView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only the legal and service rows report as selectable; the portal and social rows react
        // through their own click listeners instead.
        return groupPosition == LEGAL || groupPosition == Service;
    }

    @Override
    public int getChildTypeCount() {
        // One view type per group, matching getChildType.
        return 6;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // With the group position as the type, the list passes getChildView a recycled view only
        // from the same group, so the layout-specific lookups and the holder cast below find what
        // they expect.
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertedView, ViewGroup parent) {
        View returnView = convertedView;
        switch (groupPosition) {
            case INFOTEXT:
                if (convertedView == null) {
                    returnView = layoutInflater.inflate(R.layout.infotextcell, null);
                }
                // The text is set on every bind, whether the view is new or recycled.
                TextView infotext = (TextView) returnView.findViewById(R.id.infotextview);
                infotext.setText(context.getString(R.string.generalInfoText));
                break;
            case Service:
                if (convertedView == null){
                    returnView = layoutInflater.inflate(R.layout.serviveinfoview, null);
                }
                // Both service children share one layout, and childPosition picks the text: 0
                // gives the first entry, any other value the second.
                if (childPosition == 0){
                    TextView service = (TextView)returnView.findViewById(R.id.servicetext);
                    service.setText(context.getString(R.string.wissensbar));
                }
                else{
                    TextView service = (TextView)returnView.findViewById(R.id.servicetext);
                    service.setText(context.getString(R.string.eventcalendar));
                }

                break;
            case PORTALS:
                // The holder is attached only when the row is inflated; a recycled portal row
                // already carries it, because view types keep rows within this group.
                if (convertedView == null) {
                    returnView = layoutInflater.inflate(R.layout.portalinfoimageview, null);
                    PortalViewHolder portalHolder = new PortalViewHolder();
                    portalHolder.portalImage = (ImageView) returnView.findViewById(R.id.portalimageview);
                    returnView.setTag(portalHolder);
                }
                final PortalViewHolder portalholder = (PortalViewHolder) returnView.getTag();
                // Image and click handler are both reset on every bind, because a recycled row may
                // have shown another portal. Each child 0 to 2 opens its own address string via
                // ACTION_VIEW. A childPosition outside 0 to 2 would keep whatever the recycled row
                // last showed.
                switch (childPosition) {
                    case 0:
                        portalholder.portalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.adressbuecher));
                        portalholder.portalImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.addressbuchurl)));
                                context.startActivity(browserintent);
                            }
                        });
                        break;
                    case 1:
                        portalholder.portalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.arthist));
                        portalholder.portalImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.arthistoricumurl)));
                                context.startActivity(browserintent);
                            }
                        });
                        break;
                    case 2:
                        portalholder.portalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.fotothek));
                        portalholder.portalImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.fotothekurl)));
                                context.startActivity(browserintent);
                            }
                        });
                        break;
                }
                break;
            case SOCIAL:
                switch (childPosition) {
                    case 0:
                        // This row is inflated on every bind and convertedView is ignored, so the
                        // four handlers are attached to a fresh layout each time. Only child 0 is
                        // handled, matching the child count of 1 for this group.
                        returnView = layoutInflater.inflate(R.layout.slubsocialmediaview, null);
                        ImageView blogView = (ImageView) returnView.findViewById(R.id.slublog);
                        // The first link opens its web address directly, with no app link tried
                        // first.
                        blogView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.blogurl)));
                                context.startActivity(browserintent);
                            }
                        });
                        ImageView twitterView = (ImageView) returnView.findViewById(R.id.twitter);
                        twitterView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                // Tries the app link first, flagged to start in a new task. If
                                // startActivity throws, for example when no installed app handles
                                // that scheme, the catch opens the web address instead. The two
                                // handlers below follow the same pattern.
                                try {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.twitterscheme)));
                                    browserintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(browserintent);
                                } catch (Exception e) {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.twitterurl)));
                                    context.startActivity(browserintent);
                                }
                            }
                        });
                        ImageView flickrView = (ImageView) returnView.findViewById(R.id.flickr);
                        flickrView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                try {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.flickrscheme)));
                                    browserintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(browserintent);
                                } catch (Exception e) {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.flickrurl)));
                                    context.startActivity(browserintent);
                                }
                            }
                        });
                        ImageView youTubeView = (ImageView) returnView.findViewById(R.id.youtube);
                        youTubeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                try {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.youtubescheme)));
                                    browserintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(browserintent);
                                } catch (Exception e) {
                                    Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.youtubeurl)));
                                    context.startActivity(browserintent);
                                }
                            }
                        });
                        break;
                }
                break;
            case CONTACT:
                // The contact descriptions come from fixed strings, so they are set only when the
                // row is inflated; a recycled contact row already has them.
                if (convertedView == null) {
                    returnView = layoutInflater.inflate(R.layout.infocontactcell, null);
                    TextView emailLabel = (TextView) returnView.findViewById(R.id.slubInfoMailText);
                    TextView emailValue = (TextView) returnView.findViewById(R.id.slubInfoMailValue);
                    // Gives the value view a spoken description that joins label and value with a
                    // space. A screen reader then announces the mail label followed by the
                    // address, not the bare value.
                    emailValue.setContentDescription(context.getText(R.string.slubMail)+ " " + context.getText(R.string.slubMailValue));
                    TextView issuePhoneLabel = (TextView) returnView.findViewById(R.id.slubIssuePhoneText);
                    TextView issuePhoneValue = (TextView) returnView.findViewById(R.id.slubIssuePhoneValue);
                    issuePhoneValue.setContentDescription(context.getText(R.string.slubIssuePhone)+ " " + context.getText(R.string.slubIssuePhoneValue));
                    TextView informationPhoneLabel = (TextView) returnView.findViewById(R.id.slubInformationPhoneText);
                    TextView informationPhoneValue = (TextView) returnView.findViewById(R.id.slubInformationPhoneValue);
                    informationPhoneValue.setContentDescription(context.getText(R.string.slubInfoPhone)+ " " + context.getText(R.string.slubInfoPhoneValue));
                    TextView postAddressLabel = (TextView) returnView.findViewById(R.id.slubPostAddressText);
                    TextView postAddressValue = (TextView) returnView.findViewById(R.id.slubPostAddressValue);
                    postAddressValue.setContentDescription(context.getText(R.string.slubPostAddress)+ " " + context.getText(R.string.slubPostAddressValue));
                    TextView visitorAddressLabel = (TextView) returnView.findViewById(R.id.slubVisitorAddressText);
                    TextView visitorAddressValue = (TextView) returnView.findViewById(R.id.slubVisitorAddressValue);
                    visitorAddressValue.setContentDescription(context.getText(R.string.slubVisitorAddress)+ " " + context.getText(R.string.slubVisitorAddressValue));
                }
                break;
            case LEGAL:
                if (convertedView == null) {
                    // The legal row shows only its layout's own content, so a recycled view is
                    // returned unchanged.
                    returnView = layoutInflater.inflate(R.layout.infolegalcell, null);
                }
                break;
        }
        // For a group outside 0 to 5 nothing is inflated, so this returns convertedView as passed
        // in, which may be null.
        return returnView;
    }
}
