/*
 * Shows one help tutorial page: a title and up to six numbered step rows, chosen by a position
 * index. getInstance stores the position in the fragment's arguments, and onCreateView inflates
 * the layout, reads the position back, finds the seven text views and then calls setDescription.
 * setDescription picks the title and builds the step strings for that position, then
 * configureDescription copies them into the rows in order and makes those rows visible. The view
 * fields are filled in onCreateView and must be set before either fill method runs.
 */
package eu.seldevex.photoprints.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.seldevex.photoprints.R;
import eu.seldevex.photoprints.activities.HelpActivity;

import java.util.ArrayList;

/**
 * One page of the help tutorial. A title plus up to six numbered step rows, chosen by mPosition.
 */
public class TutorialFragment extends Fragment {
    public static final String TAG = TutorialFragment.class.getSimpleName();

    /**
     * Page heading. It is set from a string resource for each position from 0 to 6.
     */
    private TextView mTitle;
    /**
     * mOne through mSix are the step rows. Each takes the list entry one below its number, so mOne
     * shows index 0 and mSix shows index 5.
     */
    private TextView mOne;
    private TextView mTwo;
    private TextView mThree;
    private TextView mFour;
    private TextView mFive;
    private TextView mSix;
    private HelpActivity mContext;
    /**
     * Page index read from the arguments in onCreateView. Only 0 to 6 select content, and any
     * other value leaves the title and rows as the layout defines them.
     */
    private int mPosition;

    /**
     * Sets mContext on the new instance and keeps the position in its arguments, so a page the
     * framework rebuilds with the empty constructor keeps it. onCreateView reads it back before
     * setDescription uses it.
     */
    public static TutorialFragment getInstance(int position, HelpActivity activity) {
        TutorialFragment fragment = new TutorialFragment();
        fragment.mContext = activity;
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // getArguments returns null for a fragment that was not given arguments, so this line
        // depends on the Bundle that getInstance sets. Without it the call throws
        // NullPointerException.
        mPosition = getArguments().getInt("position");
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mOne = (TextView) rootView.findViewById(R.id.one);
        mTwo = (TextView) rootView.findViewById(R.id.two);
        mThree = (TextView) rootView.findViewById(R.id.three);
        mFour = (TextView) rootView.findViewById(R.id.four);
        mFive = (TextView) rootView.findViewById(R.id.five);
        mSix = (TextView) rootView.findViewById(R.id.six);
        // Must run after all seven findViewById calls. setDescription writes to those fields and
        // would throw NullPointerException if any were still null.
        setDescription();

        return rootView;
    }

    /**
     * Fills step rows in order: the first count entries go to mOne through mSix, the most steps a
     * page has. A count larger than the list size throws IndexOutOfBoundsException. Rows past
     * count are not touched, so they keep whatever visibility the layout gives them.
     */
    private void configureDescription(ArrayList<String> listDescription, int count) {
        // The loop runs count times, and loop number i fills the row for list index i - 1. For
        // example, a count of 4 with a four-entry list fills mOne through mFour and leaves mFive
        // and mSix alone. A count of 0 changes nothing. Loop numbers above 6 match no case and
        // read nothing.
        for (int i = 1; i <= count; i++) {
            // Each row is made visible before its text is set. The list is read only inside a
            // matching case.
            switch (i) {
                case 1:
                    mOne.setVisibility(View.VISIBLE);
                    mOne.setText(listDescription.get(0));
                    break;
                case 2:
                    mTwo.setVisibility(View.VISIBLE);
                    mTwo.setText(listDescription.get(1));
                    break;
                case 3:
                    mThree.setVisibility(View.VISIBLE);
                    mThree.setText(listDescription.get(2));
                    break;
                case 4:
                    mFour.setVisibility(View.VISIBLE);
                    mFour.setText(listDescription.get(3));
                    break;
                case 5:
                    mFive.setVisibility(View.VISIBLE);
                    mFive.setText(listDescription.get(4));
                    break;
                case 6:
                    mSix.setVisibility(View.VISIBLE);
                    mSix.setText(listDescription.get(5));
                    break;
            }
        }
    }

    /**
     * Sets the title and step rows for mPosition, reading every string through getResources, which
     * needs the fragment to be attached. That holds because it runs from onCreateView. Each case
     * builds its list in display order and passes the list's own size as the count. The counts are
     * 4, 6, 5, 4, 6, 6 and 6 for positions 0 to 6.
     */
    private void setDescription() {

        // There is no default branch, so a position outside 0 to 6 sets neither the title nor any
        // row.
        switch (mPosition) {
            // Four steps, so only mOne to mFour are filled and mFive and mSix keep their layout
            // state.
            case 0:
                mTitle.setText(getResources().getString(R.string.string_loading_from_camera));

                // The order of the add calls is the order on screen: the first entry goes to mOne.
                ArrayList<String> listDescriptionOne = new ArrayList<>();
                listDescriptionOne.add(getResources().getString(R.string.string_1_press_the_camera_load_option_on_the_menu));
                listDescriptionOne.add(getResources().getString(R.string.string_2_when_the_camera_app_appears_take_a_picture));
                listDescriptionOne.add(getResources().getString(R.string.string_3_when_the_preview_is_shown_press_ok_to_accept_the_image_or_retry_to_retake_the_photo));
                listDescriptionOne.add(getResources().getString(R.string.string_4_you_re_taken_to_the_home_screen_so_you_can_complete_your_order));

                // Passing the list's own size keeps count within bounds.
                configureDescription(listDescriptionOne, listDescriptionOne.size());

                break;

            // Six steps, which fills every row.
            case 1:
                mTitle.setText(getResources().getString(R.string.string_loading_from_image_gallery_or_video));

                ArrayList<String> listDescriptionTwo = new ArrayList<>();
                listDescriptionTwo.add(getResources().getString(R.string.string_1_select_the_gallery_option_from_the_app_menu));
                listDescriptionTwo.add(getResources().getString(R.string.string_2_select_the_folder_or_album_you_want_to_load_if_you_want_to_load_images_from_video_select_the_video_tab_at_the_top_of_the_screen));
                listDescriptionTwo.add(getResources().getString(R.string.string_3_select_up_to_twelve_images_when_an_image_is_selected_a_checkmark_is_shown_on_the_image));
                listDescriptionTwo.add(getResources().getString(R.string.string_4_when_you_are_done_select_home_from_the_app_menu_to_return_to_the_home_screen));
                listDescriptionTwo.add(getResources().getString(R.string.string_5_when_asked_if_you_want_ot_add_the_images_to_the_basket_select_yes));
                listDescriptionTwo.add(getResources().getString(R.string.string_6_from_the_app_menu_select_the_home_option_to_return_to_the_home_screen_continue_as_you_usually_would_to_check_out_and_send_your_images_to_the_kiosk));

                configureDescription(listDescriptionTwo, listDescriptionTwo.size());
                break;

            // Five steps, so mSix is left untouched.
            case 2:
                mTitle.setText(getResources().getString(R.string.string_loading_from_social_media_or_cloud_storage));

                ArrayList<String> listDescriptionThree = new ArrayList<>();
                listDescriptionThree.add(getResources().getString(R.string.string_1_select_the_social_media_or_cloud_storage_site_from_the_app_menu));
                listDescriptionThree.add(getResources().getString(R.string.string_2_select_the_images_you_want_to_load_you_can_load_up_to_12_images_in_each_session));
                listDescriptionThree.add(getResources().getString(R.string.string_3_when_you_re_done_press_the_plus_sign_at_the_bottom_of_the_screen_to_load_the_images));
                listDescriptionThree.add(getResources().getString(R.string.string_4_when_asked_if_you_want_to_add_images_to_the_basket_select_yes));
                listDescriptionThree.add(getResources().getString(R.string.string_5_from_the_app_menu_select_the_home_option_to_return_to_the_home_screen));

                configureDescription(listDescriptionThree, listDescriptionThree.size());
                break;

            // Four steps, so mFive and mSix are left untouched.
            case 3:
                mTitle.setText(getResources().getString(R.string.string_reviewing_your_basket));

                ArrayList<String> listDescriptionFour = new ArrayList<>();
                listDescriptionFour.add(getResources().getString(R.string.string_1_from_anywhere_in_the_app_select_the_basket_icon_to_review_the_items_in_your_shopping_basket));
                listDescriptionFour.add(getResources().getString(R.string.string_2_you_can_scroll_through_the_items_in_your_basket_to_make_sure_you_have_loaded_the_correct_images_fro_printing));
                listDescriptionFour.add(getResources().getString(R.string.string_3_swipe_left_on_the_image_to_bring_up_a_delete_option_this_removes_the_image_view_from_your_shopping_basket));
                listDescriptionFour.add(getResources().getString(R.string.string_4_when_you_are_done_select_home_from_the_app_menu_to_return_to_the_home_screen));

                configureDescription(listDescriptionFour, listDescriptionFour.size());
                break;

            // Six steps, which fills every row.
            case 4:
                mTitle.setText(getResources().getString(R.string.string_checking_out));

                ArrayList<String> listDescriptionFive = new ArrayList<>();
                listDescriptionFive.add(getResources().getString(R.string.string_1_load_all_of_the_images_you_want_to_print));
                listDescriptionFive.add(getResources().getString(R.string.string_2_from_the_home_screen_press_the_checkout_button));
                listDescriptionFive.add(getResources().getString(R.string.string_3_when_the_loading_kiosks_message_appears_select_the_kiosk_name_where_your_want_to_print_your_images));
                listDescriptionFive.add(getResources().getString(R.string.string_4_from_the_transfer_screen_press_submit_to_send_your_images_to_the_kiosk));
                listDescriptionFive.add(getResources().getString(R.string.string_5_the_prints_are_sent_to_the_kiosk_for_processing_as_each_print_is_sent_a_progression_message_is_shown_at_the_top_of_the_screen));
                listDescriptionFive.add(getResources().getString(R.string.string_6_when_all_prints_have_been_submitted_press_the_finish_button_at_the_bottom_of_the_screen_to_finalize_the_order_and_return_to_the_home_screen));

                configureDescription(listDescriptionFive, listDescriptionFive.size());
                break;

            // Six steps, which fills every row.
            case 5:
                mTitle.setText(getResources().getString(R.string.string_reprinting_images));

                ArrayList<String> listDescriptionSix = new ArrayList<>();
                listDescriptionSix.add(getResources().getString(R.string.string_1_select_the_history_icon_from_the_app_menu));
                listDescriptionSix.add(getResources().getString(R.string.string_2_locate_the_image_you_want_to_print_again));
                listDescriptionSix.add(getResources().getString(R.string.string_3_swipe_left_to_bring_up_the_image_options));
                listDescriptionSix.add(getResources().getString(R.string.string_4_press_the_add_to_basket_option_to_add_your_image_to_the_basket));
                listDescriptionSix.add(getResources().getString(R.string.string_5_when_asked_if_you_want_ot_add_the_images_to_the_basket_select_yes));
                listDescriptionSix.add(getResources().getString(R.string.string_6_from_the_app_menu_select_the_home_option_to_return_to_the_home_screen_continue_as_you_usually_would_to_check_out_and_send_your_images_to_the_kiosk));

                configureDescription(listDescriptionSix, listDescriptionSix.size());
                break;
            // Position 6 uses the same title and the same six strings as position 5, so both pages
            // render identically.
            case 6:
                mTitle.setText(getResources().getString(R.string.string_reprinting_images));

                ArrayList<String> listDescriptionSeven = new ArrayList<>();
                listDescriptionSeven.add(getResources().getString(R.string.string_1_select_the_history_icon_from_the_app_menu));
                listDescriptionSeven.add(getResources().getString(R.string.string_2_locate_the_image_you_want_to_print_again));
                listDescriptionSeven.add(getResources().getString(R.string.string_3_swipe_left_to_bring_up_the_image_options));
                listDescriptionSeven.add(getResources().getString(R.string.string_4_press_the_add_to_basket_option_to_add_your_image_to_the_basket));
                listDescriptionSeven.add(getResources().getString(R.string.string_5_when_asked_if_you_want_ot_add_the_images_to_the_basket_select_yes));
                listDescriptionSeven.add(getResources().getString(R.string.string_6_from_the_app_menu_select_the_home_option_to_return_to_the_home_screen_continue_as_you_usually_would_to_check_out_and_send_your_images_to_the_kiosk));

                configureDescription(listDescriptionSeven, listDescriptionSeven.size());
                break;

        }
    }
}
