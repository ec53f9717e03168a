/*
 * Walks the sign-up steps under Robolectric: intro, person, address, category and review. Helpers
 * find the current step through the SignUpStateController singleton's content fragment and fill
 * its fields. Tests then check what each step writes to shared preferences through Helper, and
 * when its next button becomes enabled. Each button click swaps the step fragment, so page() asks
 * the controller afresh every time. toReview fills every step with valid data; the review tests
 * submit to the server and read the code it returns.
 */
package de.ralrorix.catalog.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.ralrorix.catalog.Catalog;
import de.ralrorix.catalog.R;
import de.ralrorix.catalog.account.fragments.signup.SignUpIntroFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpPersonFragment;
import de.ralrorix.catalog.account.fragments.signup.SignUpReviewFragment;
import de.ralrorix.catalog.helper.Helper;

public class SignUpTest extends Catalog {

    /**
     * Replaced after a recreate; toReview opens a sign-up only while this is still null.
     */
    SignUpActivity activity;
    org.robolectric.android.controller.ActivityController<SignUpActivity> screen;

    /** Opens the sign-up from the link under the account screen's login form. */
    void openSignUp() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.signupmessage).performClick();
        Intent started = shadowOf(account).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(SignUpActivity.class, started).setup();
        activity = screen.get();
        waitFor(() -> true);
    }

    View page() throws Exception {
        waitFor(() -> true);
        // Read anew each call, because every step change replaces the content fragment.
        return SignUpStateController.getInstance().getContentFragment().getView();
    }

    void type(int id, String text) throws Exception {
        ((EditText) page().findViewById(id)).setText(text);
    }

    void choose(int spinner, int position) throws Exception {
        ((Spinner) page().findViewById(spinner)).setSelection(position);
        waitFor(() -> true);
    }

    boolean nextEnabled(int button) throws Exception {
        return page().findViewById(button).isEnabled();
    }

    /** Picks a birthday years (and days) before today in the date picker. */
    void birthday(int years, int days) throws Exception {
        // Clicking the birthday field opens a dialog that holds the date picker.
        page().findViewById(R.id.signupbirthdayEditText).performClick();
        waitFor(() -> true);
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.datepickerview);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -years);
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Moving first to 1 January 2000 makes sure the second update is a change. A picker
        // already on the target date would skip its change callback.
        picker.updateDate(2000, 0, 1);
        // For birthday(14, -1), subtracting 14 years and then minus one day lands a day later, so
        // the person turns 14 tomorrow. birthday(14, 0) makes them turn 14 today.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ShadowDialog.getLatestDialog().dismiss();
    }

    void fillPerson() throws Exception {
        page().findViewById(R.id.signupshowpersonbutton).performClick();
        choose(R.id.signuptitlespinner, 0);
        choose(R.id.signupgenderspinner, 0);
        // Notification choice 1 needs no email, while choice 0 requires one.
        choose(R.id.signupnotificationspinner, 1);
        type(R.id.signupfirstnameedittext, "Erika");
        type(R.id.signuplastnameedittext, "Muster");
        birthday(30, 0);
    }

    void fillAddress() throws Exception {
        page().findViewById(R.id.nextbutton).performClick();
        type(R.id.signupstreetedittext, "Beispielweg 3");
        type(R.id.signupzipedittext, "01069");
        type(R.id.signupcityedittext, "Dresden");
    }

    void toReview() throws Exception {
        if (activity == null) {
            openSignUp();
        }
        fillPerson();
        fillAddress();
        // Category "other" needs no faculty, so the review becomes reachable without further
        // input.
        page().findViewById(R.id.signupshowcategorybutton).performClick();
        page().findViewById(R.id.signupcategoryotherbutton).performClick();
        page().findViewById(R.id.signupshowreviewbutton).performClick();
    }

    @Test
    public void theLinkOpensTheIntroWhoseNextLeadsToThePerson() throws Exception {
        openSignUp();
        assertTrue(SignUpStateController.getInstance().getContentFragment() instanceof SignUpIntroFragment);
        page().findViewById(R.id.signupshowpersonbutton).performClick();
        assertTrue(SignUpStateController.getInstance().getContentFragment() instanceof SignUpPersonFragment);
    }

    @Test
    public void thePersonIsSavedAsTypedAndNeedsAnAgeOf14AndAnEMailForNotificationsByEMail() throws Exception {
        openSignUp();
        fillPerson();
        assertEquals("Erika", Helper.stringFromSharedPreferences("signupfirstname"));
        // Title spinner position 0 is stored as "Frau".
        assertEquals("Frau", Helper.stringFromSharedPreferences("signuptitle"));
        assertTrue(nextEnabled(R.id.nextbutton));

        choose(R.id.signupnotificationspinner, 0);
        assertFalse(nextEnabled(R.id.nextbutton));
        type(R.id.signupemailedittext, "erika@mail.example");
        assertTrue(nextEnabled(R.id.nextbutton));
        assertEquals("erika@mail.example", Helper.stringFromSharedPreferences("signupemail"));

        // the limits fall on the 14th and the 16th birthday
        birthday(14, -1);
        assertEquals(View.VISIBLE, page().findViewById(R.id.signuplessthanfourteenerrortextview).getVisibility());
        assertFalse(nextEnabled(R.id.nextbutton));
        birthday(14, 0);
        // From 14 up to the 16th birthday the person is stored as underage "YES"; from 16 on the
        // value is empty.
        assertEquals("YES", Helper.stringFromSharedPreferences("signupunderage"));
        assertTrue(nextEnabled(R.id.nextbutton));
        birthday(16, 0);
        assertEquals("", Helper.stringFromSharedPreferences("signupunderage"));
    }

    @Test
    public void theAddressNeedsStreetZipAndCityAndASecondOneWhollyOrNotAtAll() throws Exception {
        openSignUp();
        fillPerson();
        fillAddress();
        assertTrue(nextEnabled(R.id.signupshowcategorybutton));
        type(R.id.signupcityedittext, "");
        assertFalse(nextEnabled(R.id.signupshowcategorybutton));
        type(R.id.signupcityedittext, "Dresden");

        page().findViewById(R.id.signupshowsecondaddressbutton).performClick();
        type(R.id.signupsecondzipedittext, "01307");
        // A second address with only its zip blocks the next step; it must be complete or empty.
        assertFalse(nextEnabled(R.id.signupshowcategorybutton));
        type(R.id.signupsecondstreetedittext, "Musterstraße 12");
        type(R.id.signupsecondcityedittext, "Dresden");
        assertTrue(nextEnabled(R.id.signupshowcategorybutton));
        assertEquals("01307", Helper.stringFromSharedPreferences("signupsecondzip"));
    }

    @Test
    public void theTappedCategoryIsCheckedAndOnlyTheFirstShowsAndNeedsTheFaculty() throws Exception {
        openSignUp();
        fillPerson();
        fillAddress();
        page().findViewById(R.id.signupshowcategorybutton).performClick();
        page().findViewById(R.id.signupcategoryemployeeslubbutton).performClick();
        assertTrue(((RadioButton) page().findViewById(R.id.signupcategoryemployeeslubbutton)).isChecked());
        assertEquals(View.GONE, page().findViewById(R.id.signupfaculty).getVisibility());
        assertEquals("Mitarbeiter SLUB", Helper.stringFromSharedPreferences("signupcategory"));
        assertTrue(nextEnabled(R.id.signupshowreviewbutton));

        page().findViewById(R.id.signupcategorytudbutton).performClick();
        assertTrue(((RadioButton) page().findViewById(R.id.signupcategorytudbutton)).isChecked());
        assertEquals(View.VISIBLE, page().findViewById(R.id.signupfaculty).getVisibility());
        assertFalse(nextEnabled(R.id.signupshowreviewbutton));
        choose(R.id.signupfaculty, 2);
        assertTrue(nextEnabled(R.id.signupshowreviewbutton));
        String faculty = Helper.stringFromSharedPreferences("signupfaculty");
        assertFalse(faculty.isEmpty());
        // another category drops the faculty, and the first brings back the one still chosen
        page().findViewById(R.id.signupcategoryotherbutton).performClick();
        assertEquals("", Helper.stringFromSharedPreferences("signupfaculty"));
        page().findViewById(R.id.signupcategorytudbutton).performClick();
        assertEquals(faculty, Helper.stringFromSharedPreferences("signupfaculty"));
    }

    @Test
    public void aBirthdayPickedAfterTheScreenWasRecreatedIsSaved() throws Exception {
        openSignUp();
        page().findViewById(R.id.signupshowpersonbutton).performClick();
        page().findViewById(R.id.signupbirthdayEditText).performClick();
        waitFor(() -> true);
        screen.recreate();
        activity = screen.get();
        waitFor(() -> true);
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.contentFragmentContainer)).getChildCount());
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datepickerview)).updateDate(1990, 4, 17);
        assertEquals("17.05.1990", Helper.stringFromSharedPreferences("signupbirthday"));
    }

    @Test
    public void aSpinnerLeftBlankStaysBlankWhenItsStepIsShownAgain() throws Exception {
        openSignUp();
        for (int visit = 0; visit < 3; visit++) {
            page().findViewById(R.id.signupshowpersonbutton).performClick();
            // The blank title spinner is stored as -1 on every visit, not as a default position.
            assertEquals(-1, Helper.intFromSharedPreferences("signuptitleraw"));
            activity.onBackPressed();
        }
        toReview();
        activity.onBackPressed();
        page().findViewById(R.id.signupshowreviewbutton).performClick();
        // Going back from the review and forward again keeps the category, "sonstiger Nutzer", at
        // the end of the person text.
        String person = ((TextView) page().findViewById(R.id.signupreviewperson)).getText().toString();
        assertTrue(person, person.endsWith("sonstiger Nutzer"));
    }

    @Test
    public void theReviewSubmitsAndShowsTheCodeAfterARefusalToo() throws Exception {
        toReview();
        assertTrue(SignUpStateController.getInstance().getContentFragment() instanceof SignUpReviewFragment);
        String person = ((TextView) page().findViewById(R.id.signupreviewperson)).getText().toString();
        assertTrue(person, person.startsWith("Frau Erika Muster"));
        assertTrue(((TextView) page().findViewById(R.id.signupreviewadress)).getText().toString().contains("01069 Dresden"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reviewbasicinfo),
                ((TextView) page().findViewById(R.id.signupreviewinfotext)).getText().toString());

        // Emptying the city in preferences makes the submission refused. The button must come back
        // and the progress bar hide.
        Helper.writeStringToSharedPreferences("signupcity", "");
        page().findViewById(R.id.signupbutton).performClick();
        waitFor(() -> page().findViewById(R.id.signupbutton).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page().findViewById(R.id.signupprogressbar).getVisibility());

        Helper.writeStringToSharedPreferences("signupcity", "Dresden");
        page().findViewById(R.id.signupbutton).performClick();
        waitFor(() -> page().findViewById(R.id.signupreviewcodegroup).getVisibility() == View.VISIBLE);
        String code = ((TextView) page().findViewById(R.id.signupcode)).getText().toString();
        // The shown code must equal the first sign-up the server recorded, and it is saved for
        // later.
        assertEquals(server.signUps().get(0), code);
        assertEquals(code, Helper.stringFromSharedPreferences("signupcode"));

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Once a code is saved, the account screen's sign-up link shows the details text instead.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.showsignupdetails) + "\n",
                ((TextView) account.findViewById(R.id.signupmessage)).getText().toString());
    }

    @Test
    public void deletingTheSignUpDataClearsItAndOpensTheAccountScreen() throws Exception {
        toReview();
        page().findViewById(R.id.deletesignupinfo).performClick();
        assertEquals("", Helper.stringFromSharedPreferences("signupfirstname"));
        assertEquals("", Helper.stringFromSharedPreferences("signupcity"));
        assertEquals(AccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backWalksTheStepsBackAndLeavesFromTheIntro() throws Exception {
        toReview();
        Class<?>[] steps = {de.ralrorix.catalog.account.fragments.signup.SignUpCategoryFragment.class,
                de.ralrorix.catalog.account.fragments.signup.SignUpAddressFragment.class, SignUpPersonFragment.class, SignUpIntroFragment.class};
        for (Class<?> step : steps) {
            // Each back press steps to the previous fragment, from category down to the intro.
            activity.onBackPressed();
            assertTrue(step.isInstance(SignUpStateController.getInstance().getContentFragment()));
        }
        // Back on the intro leaves the sign-up and starts the account screen.
        activity.onBackPressed();
        Intent account = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
    }
}
