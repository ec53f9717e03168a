/*
 * Turns the account JSON from the catalog service into model objects and stores them in the static
 * AccountInformations store. The public entry reads member data and fees from the top-level
 * object. It hands the nested "items" object to one builder per list: loans, interlibrary loans,
 * holds, reservations, three kinds of stack requests and permanent loans. Each builder returns a
 * fresh list or object and catches its own parse errors, so a malformed entry or a missing array
 * gives fewer or no elements and the whole update still goes on.
 */
package de.ralrorix.catalog.network.account;

import de.ralrorix.catalog.account.model.AccountInformations;
import de.ralrorix.catalog.account.model.AccountStatus;
import de.ralrorix.catalog.account.model.HoldItem;
import de.ralrorix.catalog.account.model.IssuedItem;
import de.ralrorix.catalog.account.model.LLRequest;
import de.ralrorix.catalog.account.model.MemberInformation;
import de.ralrorix.catalog.account.model.PermaLoan;
import de.ralrorix.catalog.account.model.ReservedItem;
import de.ralrorix.catalog.account.model.StackRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationsParser {

    /**
     * Fills the store in a fixed order: member information first, then the lists, then fees. Only
     * a missing or non-object "items" entry escapes as JSONException. When that happens, member
     * information has already been stored and none of the list setters run.
     */
    public void accountInformationFromJSONObject(JSONObject accountData) throws JSONException {
        AccountInformations.setMemberInformation(memberInformationFromJSON(accountData));

        // "items" is looked up again on each line, so every builder gets the same nested object
        // and picks its own array key from it.
        AccountInformations.setIssuedItems(parseIssuedItemsFieldsFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setLLRequests(parseLLRequestsFieldsFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setHoldItems(parseHoldItemsFieldsFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setReservedItems(parseReservedItemsFieldsFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setStackRequestsReady(parseStackRequestsReadyFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setStackRequestsInProgress(parseStackRequestsInProgressFromJSON(accountData.getJSONObject("items")));
        AccountInformations.setStackRequestsReadingRoom(parseStackRequestsReadingroomFromJSON(accountData.getJSONObject("items")));

        AccountInformations.setPermaLoans(parsePermaLoanFieldsFromJSON(accountData.getJSONObject("items")));
        // Fees come from the top-level object, not from "items".
        AccountInformations.setAccountStatus(parseChargesInfoFromJSON(accountData));
    }

    private MemberInformation memberInformationFromJSON(JSONObject accountData) {
        MemberInformation memberInformation = new MemberInformation();

        // One try covers all fields, so the first missing key or unparsable date stops the filling
        // and the object is returned with only the fields set before that point.
        try {
            memberInformation.setNumber(accountData.getString("userID"));

            JSONObject memberInfoData =  accountData.getJSONObject("memberInfo");

            // SimpleDateFormat.parse(String) reads from the start of the text and ignores anything
            // after the date, so a value with a trailing time still parses to the start of that
            // day in the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            String expiryDateString = memberInfoData.getString("expires");
            Date expiryDate = dateFormat.parse(expiryDateString);
            memberInformation.setCardExpiryDate(expiryDate);

            String lastBorrowedString = memberInfoData.getString("X_date_of_last_issue_ext");
            Date lastBorrowedDate = dateFormat.parse(lastBorrowedString);
            memberInformation.setLastBorrowed(lastBorrowedDate);

            memberInformation.setCardStatus(memberInfoData.getString("X_status_desc"));
        } catch (Exception exception) {
            /*
             * nothing
             */
        } catch (Throwable throwable) {
            /*
             * nothing
             */
        }

        return memberInformation;
    }

    private ArrayList<IssuedItem> parseIssuedItemsFieldsFromJSON(JSONObject accountData) {
        ArrayList<IssuedItem> issuedItems = new ArrayList<>();

        try {
            // A missing "loan" key lands in the outer catch and gives an empty list.
            JSONArray issuedItemData =  accountData.getJSONArray("loan");

            for (int i = 0; i < issuedItemData.length(); i++) {
                // A loan with a missing field or a bad date is left out; the others still count.
                try {
                    JSONObject item = issuedItemData.getJSONObject(i);
                    IssuedItem issuedItem = new IssuedItem();

                    issuedItem.setBarcode(item.getString("X_barcode"));
                    issuedItem.setTitleVolRef(item.getString("about"));

                    // The renewal count is stored as text, so 2 becomes "2", which the next check
                    // compares against.
                    issuedItem.setNumRenewals(String.valueOf(item.getInt("renewals")));

                    // Only exactly two renewals set this notice; a count of 3 or more does not.
                    if (issuedItem.getNumRenewals().equals("2"))
                        issuedItem.setExemplInfo("Maximal erlaubte Anzahl Verlängerungen von 2 wurde für dieses Exemplar erreicht.");

                    // Any value other than 1, such as 0, 2 or -1, counts as not renewable.
                    if (item.getInt("X_is_renewable") == 1)
                        issuedItem.setRenewable(true);
                    else
                        issuedItem.setRenewable(false);

                    // This check runs after the renewal check, so for an item that has two
                    // renewals and is also reserved, the reservation notice replaces the renewal
                    // notice.
                    if (!String.valueOf(item.getInt("X_is_reserved")).equals("0"))
                        issuedItem.setExemplInfo("Dieses Exemplar ist vorgemerkt - Verlängerung nicht möglich");


                    // Only the exact, case-sensitive medium type "FL" marks the loan as an
                    // interlibrary loan.
                    if (item.getString("X_medientyp").equals("FL"))
                        issuedItem.setLLRequest(true);
                    else
                        issuedItem.setLLRequest(false);

                    // Author names are joined with ", ": ["A", "B"] gives "A, B", one name stays
                    // as it is, and an empty array gives an empty string. A missing array or a
                    // non-string entry drops the whole loan.
                    JSONArray authors = item.getJSONArray("X_author");
                    String authorString = "";

                    for (int j = 0; j < authors.length(); j++)
                    {
                        if (j > 0)
                            authorString += ", ";

                        authorString += authors.getString(j);
                    }

                    issuedItem.setAuthor(authorString);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    // The due date is parsed last, so a bad date discards the item after all its
                    // other fields have been read.
                    Date dueDate = dateFormat.parse(item.getString("X_date_due"));
                    issuedItem.setDueDate(dueDate);

                    issuedItems.add(issuedItem);
                } catch (JSONException | ParseException e) {
                    /*
                     * skipped
                     */
                }
            }
        } catch (JSONException e) {
            /*
             * nothing
             */
        }

        return issuedItems;
    }

    private ArrayList<HoldItem> parseHoldItemsFieldsFromJSON(JSONObject accountData) {
        ArrayList<HoldItem> holdItems = new ArrayList<>();

        try {
            // Reads the "hold" array; if the key is absent, the outer catch returns an empty list.
            JSONArray holdItemData =  accountData.getJSONArray("hold");

            for (int i = 0; i < holdItemData.length(); i++) {
                // A hold with a missing field or a bad date is left out; the others still count.
                try {
                    // The catch around this step takes any Exception, not only JSON or date
                    // errors, so any failure inside one hold drops just that hold.
                    JSONObject item = holdItemData.getJSONObject(i);

                    // Holds whose X_provided is 0 are skipped, so only entries with a non-zero
                    // flag end up here; the reservation parser keeps the opposite case from its
                    // own array.
                    if (item.getInt("X_provided") == 0) {
                        continue;
                    }

                    HoldItem holdItem = new HoldItem();

                    // The barcode comes from "label" here, while loans read it from "X_barcode".
                    holdItem.setBarcode(item.getString("label"));
                    holdItem.setTitle(item.getString("about"));
                    holdItem.setBranch(item.getString("X_pickup_desc"));

                    JSONArray authors = item.getJSONArray("X_author");
                    String authorString = "";

                    for (int j = 0; j < authors.length(); j++)
                    {
                        if (j > 0)
                            authorString += ", ";

                        authorString += authors.getString(j);
                    }

                    holdItem.setAuthor(authorString);

                    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");

                    // The received date is taken from "X_date_reserved" and parsed as a plain
                    // date.
                    Date dateReceived = dateFormat.parse(item.getString("X_date_reserved"));
                    holdItem.setDateReceived(dateReceived);

                    holdItems.add(holdItem);
                } catch (Exception exception) {
                    /*
                     * skipped
                     */
                }
            }
        } catch (Exception exception) {
            /*
             * nothing
             */
        }

        return holdItems;
    }

    private ArrayList<ReservedItem> parseReservedItemsFieldsFromJSON(JSONObject accountData) {
        ArrayList<ReservedItem> reservedItems = new ArrayList<>();

        try {
            // Reads the "reserve" array, with the same empty-list result when the key is absent.
            JSONArray reservedItemsData =  accountData.getJSONArray("reserve");

            for (int i = 0; i < reservedItemsData.length(); i++) {
                // A reservation with a missing field or a bad date is left out; the others still count.
                try {
                    JSONObject item = reservedItemsData.getJSONObject(i);

                    // Keeps only entries whose X_provided is 0; any non-zero value skips the
                    // entry.
                    if (item.getInt("X_provided") != 0) {
                        continue;
                    }

                    ReservedItem reservedItem = new ReservedItem();

                    reservedItem.setBarcode(item.getString("label"));
                    reservedItem.setTitle(item.getString("about"));
                    // The queue number becomes text, so 3 becomes "3". BuchboxPositionDownloader
                    // can later overwrite this position with a value read from a web page.
                    reservedItem.setPos(String.valueOf(item.getInt("X_queue_number")));

                    JSONArray authors = item.getJSONArray("X_author");
                    String authorString = "";

                    for (int j = 0; j < authors.length(); j++)
                    {
                        if (j > 0)
                            authorString += ", ";

                        authorString += authors.getString(j);
                    }

                    reservedItem.setAuthor(authorString);

                    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");

                    Date reserveDate = dateFormat.parse(item.getString("X_date_reserved"));
                    reservedItem.setReserveDate(reserveDate);

                    reservedItems.add(reservedItem);
                } catch (Exception exception) {
                    /*
                     * skipped
                     */
                }
            }
        } catch (Exception exception) {
            /*
             * nothing
             */
        }

        return reservedItems;
    }

    /**
     * Builds the fields shared by all three stack request kinds. Each field has its own try, so a
     * missing key leaves only that field unset and the request is still returned. Non-empty author
     * arrays are joined with ", " as in the loan lists.
     */
    private StackRequest stackRequestFromJSONObject(JSONObject item) {
        StackRequest stackRequest = new StackRequest();

        try {
            stackRequest.setBarcode(item.getString("label"));
        } catch (Exception ignored) {
            /*
             * nothing
             */
        }

        try {
            stackRequest.setTitleVolRef(item.getString("about"));
        } catch (Exception ignored) {
            /*
             * nothing
             */
        }

        try {
            stackRequest.setPickupPoint(item.getString("X_pickup_desc"));
        } catch (Exception ignored) {
            /*
             * nothing
             */
        }

        try {
            JSONArray authors = item.getJSONArray("X_author");
            // The dash stands in for an empty list of authors.
            String authorString = authors.length() == 0 ? "—" : "";

            for (int j = 0; j < authors.length(); j++)
            {
                if (j > 0)
                    authorString += ", ";

                authorString += authors.getString(j);
            }

            stackRequest.setAuthor(authorString);
        } catch (Exception ignored) {

        }

        return stackRequest;
    }

    /**
     * Adds the fixed exception code "Ausleihbar", the status text and the request time to the
     * shared fields. A missing status or an unparsable time leaves only that field unset.
     */
    private StackRequest stackRequestReadyFromJSONObject(JSONObject item) {
        StackRequest stackRequest = stackRequestFromJSONObject(item);

        stackRequest.setExceptCode("Ausleihbar");

        try {
            stackRequest.setStackRequestStatus(item.getString( "X_request_desc"));
        } catch (Exception ignored) {

        }

        // This pattern includes the time of day, unlike the date-only pattern of the loan lists,
        // so a value holding only a date fails to parse and the time stays unset.
        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        try {
            stackRequest.setDateTime(dateFormat.parse( item.getString("X_date_requested")));
        } catch (Exception ignored) {

        }

        return stackRequest;
    }

    /**
     * Builds the same fields from the same keys as the ready variant; the two differ only in which
     * array feeds them.
     */
    private StackRequest stackRequestInProgressFromJSONObject(JSONObject item) {
        StackRequest stackRequest = stackRequestFromJSONObject(item);

        stackRequest.setExceptCode("Ausleihbar");

        try {
            stackRequest.setStackRequestStatus(item.getString( "X_request_desc"));
        } catch (Exception ignored) {

        }

        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        try {
            stackRequest.setDateTime(dateFormat.parse( item.getString("X_date_requested")));
        } catch (Exception ignored) {

        }

        return stackRequest;
    }

    /**
     * Reading-room requests get neither an exception code nor a status, and their time comes from
     * "X_date_provided" instead of "X_date_requested".
     */
    private StackRequest stackRequestReadingroomFromJSONObject(JSONObject item) {
        StackRequest stackRequest = stackRequestFromJSONObject(item);

        SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        try {
            stackRequest.setDateTime(dateFormat.parse( item.getString("X_date_provided")));
        } catch (Exception ignored) {

        }

        return stackRequest;
    }

    /**
     * One try covers the whole loop. The per-item builder catches its own field errors, so only an
     * entry that is not a JSON object ends the loop: requests added before it are kept and those
     * after it are dropped.
     */
    private ArrayList<StackRequest> parseStackRequestsReadyFromJSON(JSONObject accountData) {
        ArrayList<StackRequest> stackRequests = new ArrayList<>();

        try {
            JSONArray stackRequestReadyData = accountData.getJSONArray("request_ready");
            for (int i = 0; i < stackRequestReadyData.length(); i++) {
                StackRequest stackRequest = stackRequestReadyFromJSONObject(stackRequestReadyData.getJSONObject(i));
                stackRequests.add(stackRequest);
            }
        } catch (Exception ignored) {
        }

        return stackRequests;
    }

    /**
     * Reads "request_progress" with the same loop and the same failure behaviour as the ready
     * list.
     */
    private ArrayList<StackRequest> parseStackRequestsInProgressFromJSON(JSONObject accountData) {
        ArrayList<StackRequest> stackRequests = new ArrayList<>();

        try {
            JSONArray stackRequestInProgressData = accountData.getJSONArray("request_progress");
            for (int i = 0; i < stackRequestInProgressData.length(); i++) {
                StackRequest stackRequest = stackRequestInProgressFromJSONObject(stackRequestInProgressData.getJSONObject(i));
                stackRequests.add(stackRequest);
            }
        } catch (Exception ignored) {
        }

        return stackRequests;
    }

    private ArrayList<StackRequest> parseStackRequestsReadingroomFromJSON(JSONObject accountData) {
        ArrayList<StackRequest> stackRequests = new ArrayList<>();

        try {
            // Reads "readingroom"; a missing key gives an empty list.
            JSONArray stackRequestReadingRoomData = accountData.getJSONArray("readingroom");
            for (int i = 0; i < stackRequestReadingRoomData.length(); i++) {
                StackRequest stackRequest = stackRequestReadingroomFromJSONObject(stackRequestReadingRoomData.getJSONObject(i));
                stackRequests.add(stackRequest);
            }
        } catch (Exception ignored) {

        }

        return stackRequests;
    }

    /**
     * Interlibrary loans use their own German keys instead of the X_ fields of the other lists,
     * and the author arrives as one string instead of an array.
     */
    private ArrayList<LLRequest> parseLLRequestsFieldsFromJSON(JSONObject accountData) {
        ArrayList<LLRequest> llRequests = new ArrayList<>();

        try {
            JSONArray llRequestData =  accountData.getJSONArray("ill");

            for (int i = 0; i < llRequestData.length(); i++) {
                // An interlibrary loan with a missing field or a bad date is left out; the others still
                // count.
                try {
                    JSONObject item = llRequestData.getJSONObject(i);

                    LLRequest llRequest = new LLRequest();

                    llRequest.setRef(item.getString("Fernleih_ID"));
                    llRequest.setTitle(item.getString("Titel"));
                    llRequest.setAuthor(item.getString("Autor"));
                    llRequest.setCurrentStatus(item.getString("Status_DESC"));

                    JSONArray history = item.getJSONArray("History");

                    // The request date is taken from the first "History" entry. An empty history
                    // makes getJSONObject(0) throw, and the whole request is skipped.
                    JSONObject first = history.getJSONObject(0);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateRequested = dateFormat.parse(first.getString("Datum"));
                    llRequest.setDateRequested(dateRequested);

                    llRequests.add(llRequest);
                } catch (Exception exception) {
                    /*
                     * skipped
                     */
                }
            }
        } catch (Exception exception) {
            /*
             * nothing
             */
        }

        return llRequests;
    }


    /**
     * Permanent loans follow the loan pattern, with the barcode from "X_barcode" and the received
     * date from "X_date_issued".
     */
    private ArrayList<PermaLoan> parsePermaLoanFieldsFromJSON(JSONObject accountData) {
        ArrayList<PermaLoan> permaLoans= new ArrayList<>();

        try {
            JSONArray permaLoanData =  accountData.getJSONArray("permanent");

            for (int i = 0; i < permaLoanData.length(); i++) {
                // A permanent loan with a missing field or a bad date is left out; the others still
                // count.
                try {
                    JSONObject item = permaLoanData.getJSONObject(i);
                    PermaLoan permaLoan = new PermaLoan();

                    permaLoan.setBarcode(item.getString("X_barcode"));

                    permaLoan.setTitle(item.getString("about"));

                    JSONArray authors = item.getJSONArray("X_author");
                    String authorString = "";

                    for (int j = 0; j < authors.length(); j++)
                    {
                        if (j > 0)
                            authorString += ", ";

                        authorString += authors.getString(j);
                    }

                    permaLoan.setAuthor(authorString);

                    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");

                    Date dateReceived = dateFormat.parse(item.getString("X_date_issued"));
                    permaLoan.setDateReceived(dateReceived);

                    permaLoans.add(permaLoan);
                } catch (Exception exception) {
                    /*
                     * skipped
                     */
                }
            }
        } catch (Exception exception) {
            /*
             * nothing
             */
        }

        return permaLoans;
    }

    /**
     * Returns an AccountStatus with no amounts set when "fees" is missing or JSON null.
     */
    private AccountStatus parseChargesInfoFromJSON(JSONObject accountData) {
        AccountStatus accountStatus = new AccountStatus();

        try {
            // isNull is true both for a missing key and for an explicit null, so either case skips
            // the block.
            if (!accountData.isNull("fees")) {
                JSONObject feesData = accountData.getJSONObject("fees");
                // The amounts are kept as the strings sent. If a later key is missing, the amounts
                // set before it remain on the returned object.
                accountStatus.setAmountTotal(feesData.getString("amount"));
                accountStatus.setAmountPaid(feesData.getString("paid_list"));
                accountStatus.setAmountOutstanding(feesData.getString("topay_list"));
            }
        } catch (JSONException ignored) {
            /*
             * nothing
             */
        }

        return accountStatus;
    }
}
