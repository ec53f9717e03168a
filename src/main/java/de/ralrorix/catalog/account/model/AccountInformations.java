/*
 * Holds the user's account data as static fields (a member record, several item and request lists,
 * the account status, renewal form values and a token) and keeps them as strings in the app's
 * SharedPreferences. Getters create an empty object, list or map on first access, so callers can
 * use them without null checks, and setters replace the reference outright.
 * saveAccountInformationOnDisk serializes every field through Helper and commits synchronously.
 * loadAccountInformationFromDisk reads each key back and installs it through the setters. delete
 * clears memory and then saves, so the stored copy is overwritten too. The state is process-wide:
 * every caller reads and changes the same objects.
 */
package de.ralrorix.catalog.account.model;

import android.content.Context;
import android.content.SharedPreferences;

import de.ralrorix.catalog.SLUBApp;
import de.ralrorix.catalog.helper.Helper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @headline This class hold all informations about the user account.
 *
 */
public final class AccountInformations {
	
	private static MemberInformation memberInformation;

	/**
	 * Each list is null until its getter or setter runs; the getter turns null into a new empty
	 * list, so after clear() or a null setter argument the list reads back as empty.
	 */
	private static ArrayList<IssuedItem> issuedItems;
	private static ArrayList<LLRequest> llRequests;
	private static ArrayList<HoldItem> holdItems;
	private static ArrayList<ReservedItem> reservedItems;
	private static ArrayList<StackRequest> stackRequests;
	private static ArrayList<PermaLoan> permaLoans;
	private static ArrayList<StackRequest> stackRequestsReady;
	private static ArrayList<StackRequest> stackRequestsInProgress;
	private static ArrayList<StackRequest> stackRequestsReadingroom;
	private static AccountStatus accountStatus;
	/**
	 * Unlike the other fields, renewURL and token have no lazy default, so their getters can
	 * return null.
	 */
	private static URL renewURL;
	private static HashMap<String, String> renewInputs;
	private static String token;

	/**
	 * One preference key per field; the common prefix keeps these entries apart from other values
	 * in the same preferences file, and renaming a key leaves data saved under the old name
	 * unread.
	 */
	private static final String MEMBERINFORMATION = "accountinformation_memberinformation";
	private static final String ISSUEDITEMS = "accountinformation_issueditems";
	private static final String LLREQUESTS = "accountinformation_llrequests";
	private static final String HOLDITEMS = "accountinformation_holditems";
	private static final String RESERVEDITEMS = "accountinformation_reserveditems";
	private static final String STACKREQUESTS = "accountinformation_stackrequests";
	private static final String STACKREQUESTS_READY = "accountinformation_stackrequests_ready";
	private static final String STACKREQUESTS_INPROGRESS = "accountinformation_stackrequests_inprogress";
	private static final String STACKREQUESTS_READINGROOM = "accountinformation_stackrequests_readingroom";
	private static final String PERMALOANS = "accountinformation_permaloans";
	private static final String ACCOUNTSTATUS = "accountinformation_accountstatus";
	private static final String RENEWURL = "accountinformation_renewurl";
	private static final String RENEWINPUTS = "accountinformation_renewinputs";
	private static final String TOKEN = "accountinformation_token";
	
	/*
	* Static holder only, no instances.
	*/
	private AccountInformations(){

	};
	
	/*
	* Deletes all informations.
	*/	
	public static void clear(){
		// Only resets memory; values already on disk stay until saveAccountInformationOnDisk runs.
		memberInformation = null;
		issuedItems = null;
		llRequests = null;
		holdItems = null;
		reservedItems = null;
		stackRequests = null;
		stackRequestsReady = null;
		stackRequestsInProgress = null;
		stackRequestsReadingroom = null;
		permaLoans = null;
		accountStatus = null;
		renewURL = null;
		renewInputs = null;
		token = null;
	}
	
	/*
	* Deletes all account data informations from the disk.
	*/	
	public static void delete(){
		// After clear, save calls the getters, which recreate empty lists, an empty map and
		// default MemberInformation and AccountStatus objects, so the keys are overwritten with
		// empty values rather than removed; renewURL and token are passed on as null.
		clear();
		saveAccountInformationOnDisk();
	}
	
	/*
	* Returns the llRequests in an arraylist.
	*/	
	public static ArrayList<LLRequest> getLLRequests() {
		// Returns the live list, so items a caller adds become part of the shared state, and are
		// written at the next save, without a call to the setter.
		if (llRequests == null) {
			llRequests = new ArrayList<>();
		}
		return llRequests;
	}
	
	/*
	* Sets the llRequests array.
	*/
	public static void setLLRequests(ArrayList<LLRequest> llRequests) {
		// Stores the reference as given, including null, which the next get turns into a fresh
		// empty list.
		AccountInformations.llRequests = llRequests;
	}
	
	/*
	* Returns the member informations.
	*/
	public static MemberInformation getMemberInformation() {
		if (memberInformation == null) {
			memberInformation = new MemberInformation();
		}
		return memberInformation;
	}
	
	/*
	* Sets the member informations.
	*/
	public static void setMemberInformation(MemberInformation memberInformation) {
		AccountInformations.memberInformation = memberInformation;
	}
	
	/*
	* Returns the issued items list.
	*/
	public static ArrayList<IssuedItem> getIssuedItems() {
		if (issuedItems == null) {
			issuedItems = new ArrayList<>();
		}
		return issuedItems;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setIssuedItems(ArrayList<IssuedItem> issuedItems) {
		AccountInformations.issuedItems = issuedItems;
	}

	/*
	* Returns the hold items list.
	*/
	public static ArrayList<HoldItem> getHoldItems() {
		if (holdItems == null) {
			holdItems = new ArrayList<>();
		}
		return holdItems;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setHoldItems(ArrayList<HoldItem> holdItems) {
		AccountInformations.holdItems = holdItems;
	}
	
	/*
	* Returns the reserved items list.
	*/
	public static ArrayList<ReservedItem> getReservedItems() {
		if (reservedItems == null) {
			reservedItems = new ArrayList<>();
		}
		return reservedItems;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setReservedItems(ArrayList<ReservedItem> reservedItems) {
		AccountInformations.reservedItems = reservedItems;
	}
	
	/*
	* Returns the stackRequests list.
	*/
	public static ArrayList<StackRequest> getStackRequests() {
		if (stackRequests == null) {
			stackRequests = new ArrayList<>();
		}
		return stackRequests;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setStackRequests(ArrayList<StackRequest> stackRequests) {
		AccountInformations.stackRequests = stackRequests;
	}
	
	/*
	* Returns the stackRequestsReady list.
	*/
	public static ArrayList<StackRequest> getStackRequestsReady() {
		if (stackRequestsReady == null) {
			stackRequestsReady = new ArrayList<>();
		}
		return stackRequestsReady;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setStackRequestsReady(ArrayList<StackRequest> stackRequests) {
		AccountInformations.stackRequestsReady = stackRequests;
	}
	
	/*
	* Returns the stackRequestsInProgress list.
	*/
	public static ArrayList<StackRequest> getStackRequestsInProgress() {
		if (stackRequestsInProgress == null) {
			stackRequestsInProgress = new ArrayList<>();
		}
		return stackRequestsInProgress;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setStackRequestsInProgress(ArrayList<StackRequest> stackRequests) {
		AccountInformations.stackRequestsInProgress = stackRequests;
	}
	
	/*
	* Returns the stackRequestsReadingroom list.
	*/
	public static ArrayList<StackRequest> getStackRequestsReadingroom() {
		if (stackRequestsReadingroom == null) {
			stackRequestsReadingroom = new ArrayList<>();
		}
		return stackRequestsReadingroom;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setStackRequestsReadingRoom(ArrayList<StackRequest> stackRequests) {
		AccountInformations.stackRequestsReadingroom = stackRequests;
	}
	
	/*
	* Returns the permaLoans list.
	*/
	public static ArrayList<PermaLoan> getPermaLoans() {
		if (permaLoans == null) {
			permaLoans = new ArrayList<>();
		}
		return permaLoans;
	}
	
	/*
	* Sets the account item list.
	*/
	public static void setPermaLoans(ArrayList<PermaLoan> permaLoans) {
		AccountInformations.permaLoans = permaLoans;
	}
	
	/*
	* Returns the Account status.
	*/
	public static AccountStatus getAccountStatus() {
		// A fresh AccountStatus carries its placeholder amounts, so callers get displayable values
		// before any status has been set.
		if (accountStatus == null) {
			accountStatus = new AccountStatus();
		}
		return accountStatus;
	}
	
	/*
	* Sets the account status.
	*/
	public static void setAccountStatus(AccountStatus accountStatus) {
		AccountInformations.accountStatus = accountStatus;
	}


	/**
	 * No lazy default: returns null until setRenewURL or a load supplies a value.
	 */
	public static URL getRenewURL() {
		return renewURL;
	}

	public static void setRenewURL(URL renewURL) {
		AccountInformations.renewURL = renewURL;
	}

	/**
	 * Created lazily like the lists and returned live, so callers can fill the map in place.
	 */
	public static HashMap<String, String> getRenewInputs() {
		if (renewInputs == null) {
			renewInputs = new HashMap<String, String>();
		}
		return renewInputs;
	}

	public static void setRenewInputs(HashMap<String, String> renewInputs) {
		AccountInformations.renewInputs = renewInputs;
	}
	
	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		AccountInformations.token = token;
	}
		
	// make sure we store the latest state of ALL information permanently somewhere
	public static void saveAccountInformationOnDisk() {
		// Must name the same private preferences file that loadAccountInformationFromDisk reads,
		// or saved data will not be found.
		final SharedPreferences prefs = SLUBApp.getAppContext().getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		try{
			// Each value is fetched through its getter, so fields that are null in memory are
			// written as empty defaults instead of being skipped.
			prefsEditor.putString(MEMBERINFORMATION, Helper.serialize(getMemberInformation()));
			prefsEditor.putString(ISSUEDITEMS, Helper.serialize(getIssuedItems()));
			prefsEditor.putString(LLREQUESTS, Helper.serialize(getLLRequests()));
			prefsEditor.putString(HOLDITEMS, Helper.serialize(getHoldItems()));
			prefsEditor.putString(RESERVEDITEMS, Helper.serialize(getReservedItems()));
			prefsEditor.putString(STACKREQUESTS, Helper.serialize(getStackRequests()));
			prefsEditor.putString(STACKREQUESTS_READY, Helper.serialize(getStackRequestsReady()));
			prefsEditor.putString(STACKREQUESTS_INPROGRESS, Helper.serialize(getStackRequestsInProgress()));
			prefsEditor.putString(STACKREQUESTS_READINGROOM, Helper.serialize(getStackRequestsReadingroom()));
			prefsEditor.putString(PERMALOANS, Helper.serialize(getPermaLoans()));
			prefsEditor.putString(ACCOUNTSTATUS, Helper.serialize(getAccountStatus()));
			prefsEditor.putString(RENEWURL, Helper.serialize(getRenewURL()));
			prefsEditor.putString(RENEWINPUTS, Helper.serialize(getRenewInputs()));
			prefsEditor.putString(TOKEN, Helper.serialize(getToken()));

		} catch (IOException e) {
			// If one serialize call throws, the remaining puts are skipped, but the values put
			// before it stay in the editor and are still committed below.
			e.printStackTrace();
		}
		
		prefsEditor.commit(); // block here to make sure, data is really written
	}
	
	/**
	 * The casts are unchecked because generic types are erased at runtime; they hold only if each
	 * key was written by saveAccountInformationOnDisk with the matching type.
	 */
	@SuppressWarnings("unchecked")
	public static void loadAccountInformationFromDisk(){
		// first we restore all the Objects from the disks (or make new ones)
		final SharedPreferences prefs = SLUBApp.getAppContext().getSharedPreferences("SLUBPrefs", Context.MODE_PRIVATE);
		
		try {
			// For a missing key the fallback is a serialized fresh object, so deserialize yields
			// the same empty instance the getter would create.
			setMemberInformation((MemberInformation) Helper.deserialize(prefs.getString(MEMBERINFORMATION,
					Helper.serialize(new MemberInformation()))));
			
			setIssuedItems((ArrayList<IssuedItem>) Helper.deserialize(prefs.getString(ISSUEDITEMS,
					Helper.serialize(new ArrayList<IssuedItem>()))));
			
			setLLRequests((ArrayList<LLRequest>)Helper.deserialize(prefs.getString(LLREQUESTS,
					Helper.serialize(new ArrayList<LLRequest> ())))); 
			
			setHoldItems((ArrayList<HoldItem>) Helper.deserialize(prefs.getString(HOLDITEMS,
					Helper.serialize(new ArrayList<HoldItem>()))));
			
			setReservedItems((ArrayList<ReservedItem>) Helper.deserialize(prefs.getString(RESERVEDITEMS,
					Helper.serialize(new ArrayList<ReservedItem>()))));
			
			setStackRequests((ArrayList<StackRequest>) Helper.deserialize(prefs.getString(STACKREQUESTS,
					Helper.serialize(new ArrayList<StackRequest>()))));

			setStackRequestsReady((ArrayList<StackRequest>) Helper.deserialize(prefs.getString(STACKREQUESTS_READY,
					Helper.serialize(new ArrayList<StackRequest>()))));

			setStackRequestsInProgress((ArrayList<StackRequest>) Helper.deserialize(prefs.getString(STACKREQUESTS_INPROGRESS,
					Helper.serialize(new ArrayList<StackRequest>()))));

			setStackRequestsReadingRoom((ArrayList<StackRequest>) Helper.deserialize(prefs.getString(STACKREQUESTS_READINGROOM,
					Helper.serialize(new ArrayList<StackRequest>()))));
			
			setPermaLoans((ArrayList<PermaLoan>)Helper.deserialize(prefs.getString(PERMALOANS,
					Helper.serialize(new ArrayList<PermaLoan>()))));
			
			setAccountStatus((AccountStatus)Helper.deserialize(prefs.getString(ACCOUNTSTATUS,
					Helper.serialize(new AccountStatus()))));

			setRenewURL((URL)Helper.deserialize(prefs.getString(RENEWURL,"")));

			setRenewInputs((HashMap<String, String>)Helper.deserialize(prefs.getString(RENEWINPUTS,
					Helper.serialize(new HashMap<String, String>()))));

			setToken((String) Helper.deserialize(prefs.getString(TOKEN, "")) );

		} catch (IOException e) {
			// An IOException stops the load partway: fields set before it hold disk values, and
			// later fields keep whatever was already in memory.
			e.printStackTrace();
		}
		
	}

}
