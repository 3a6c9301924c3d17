/*
 * Activates this device with a transaction server, keeps its personalization data and server time
 * current, and lists, fetches, signs, confirms or cancels transactions. Most methods send one
 * request through the shared TxnServerClient and answer through a ResultCallback. Several chain
 * further requests from inside a listener: signup goes on to a server-time sync, then a
 * device-status check, then an optional registration; a time sync goes on to a transaction fetch
 * and then a signed-OTP verification. Replies are read field by field with getJsonField, where an
 * empty ReturnCode means the reply could not be read and only "0000" counts as success. Device
 * data, tokens and keys come from the DeviceIdentity singleton. The server time is shared through
 * ServerTimeStore between the sync requests and the requests that send it.
 */
package com.caldavia.brasanor.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.caldavia.crypto.CipherUtil;
import com.caldavia.crypto.DeviceIdentity;
import com.caldavia.brasanor.api.vo.KtbResult;
import com.caldavia.brasanor.api.vo.KtbTxn;
import com.caldavia.brasanor.api.vo.Transaction;
import com.caldavia.brasanor.network.TxnServerClient;
import com.caldavia.support.AppLogger;
import com.caldavia.support.ServerTimeStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are made only inside this package, since the constructor is package-private. Every
 * request of one instance goes through the single client configured there.
 */
public class KtbApi
{
    /**
     * Log tag for most AppLogger calls; a few calls pass their own literal tags instead.
     */
    private String tag = KtbApi.class.getSimpleName();

    /**
     * Passed to DeviceIdentity.getInstance and ServerTimeStore on each use, so identity and stored
     * server time are looked up per call rather than cached in this class.
     */
    private Context context;
    /**
     * Configured once in the constructor with base URL and SSL context; every request method and
     * every chained follow-up request uses this same client.
     */
    private TxnServerClient apiClient;

    /**
     * Callback contract for every request method. onBegin is forwarded from the client's onStart
     * where a listener does so, onFinish marks the end of a request chain, and onSuccess or
     * onFailure carries the outcome.
     */
    public interface ResultCallback 
    {
        /**
         * Gets a KtbResult whose filled fields depend on the request, for example the transaction
         * list, the device ID or the signed OTP value.
         */
        void onSuccess(KtbResult result);
        /**
         * Gets one of three kinds of code: the server's non-"0000" ReturnCode, an error code
         * passed up from the client's onError, or one of the local M-prefixed codes set in this
         * class.
         */
        void onFailure(String errorCode);
        /**
         * Called from a listener's onStart in the methods that forward it; local precondition
         * failures return before any request, so they never reach it.
         */
        void onBegin();
        /**
         * In most chained requests only the listener of the last step, or a branch that ends the
         * chain early, calls this, so intermediate steps leave their own onFinish empty.
         */
        void onFinish();
    }

    // constructor
    KtbApi(Context context, String url, SSLContext sslContext)
    {
        // Kept for the DeviceIdentity and ServerTimeStore lookups made later from listener
        // callbacks.
        this.context= context;
        // The client must get its base URL and SSL context here, before any request method runs.
        apiClient= new TxnServerClient();

        apiClient.setBaseUrl( url );
        apiClient.setSslContext( sslContext );
    }

    /**
     * Returns the text from the last "{" up to, but not including, the last "}"; for example
     * x{"a":1}y gives {"a":1.
     */
    private String extractJson(String s)
    {
        String json="";

        // Logs the raw input first, so it is recorded even when extraction fails.
        AppLogger.log( tag, "json:" + s );
        try {                       
            // If either brace is missing, lastIndexOf yields -1, and if the last "}" comes before
            // the last "{" the range is reversed. Both make substring throw, which is caught, so
            // the method returns the empty string.
            json= s.substring(s.lastIndexOf("{"), s.lastIndexOf("}") );
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Parses a JSON array of transaction objects into Transaction instances in the same order; an
     * empty array gives a zero-length result. Malformed text, a non-object element or an element
     * without TxnStatus throws JSONException to the caller, which getTxnList turns into M005.
     */
    private Transaction[] parseTransactions(String data)
        throws JSONException
    {
        JSONArray jsonArray= new JSONArray(data);
        Transaction[] txnArray= new Transaction[jsonArray.length()];

        // parse json array (into transaction array)
        for( int i= 0; i < txnArray.length; i++ ) {

            // getJSONObject throws if the element is not an object, so one bad element fails the
            // whole list.
            JSONObject jsonObject= jsonArray.getJSONObject(i);
            // getString throws when TxnStatus is absent, unlike getJsonField, which would yield an
            // empty string.
            String txnStatus= jsonObject.getString("TxnStatus");
            // The same element is read again as its JSON text, because parseTransaction pulls
            // every other field from a string through getJsonField.
            String txnData= jsonArray.getString(i);

            txnArray[i]= parseTransaction( txnData, txnStatus );
        }

        return txnArray;
    }


    /**
     * Reads one field of a JSON object given as text and returns it as a string. Unparseable text
     * and a missing field both give the empty string, which callers treat as an unreadable reply
     * when the field is ReturnCode. Each call parses the whole text again.
     */
    private String getJsonField(String json, String field )
    {
        String value= "";

        try {
            JSONObject jsonObject = new JSONObject( json );
            // optString converts non-string values to text, so a numeric field comes back as its
            // digits.
            value= jsonObject.optString( field, "" );
        }
        catch( JSONException e ) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * First step after a successful signup: fetches and stores the server time, then hands off to
     * checkDeviceStatus with an empty signup code and version flag. The chain therefore ends with
     * a result that carries the device's short ID.
     */
    private void initSession(String deviceID, final ResultCallback callback )
    {
        // Both hooks stay empty because the signup listener already sent onBegin and the
        // checkDeviceStatus listener sends the final onFinish.
        apiClient.requestServerTime( deviceID, new TxnServerClient.ResponseListener()
        {
            @Override
            public void onStart()
            {
                // nothing
            }
            
            @Override
            public void onFinish()
            {
                // nothing
            }
            
            @Override
            public void onSuccess(String result)
            {
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                String serverTime= getJsonField( result, "ServerTime" );

                // A time is accepted only with ReturnCode "0000" and at least 14 characters, so a
                // 13-character value fails the whole activation with M029.
                if( "0000".equals(returnCode) && 14<= serverTime.length() ) {
                    ServerTimeStore.setServerTime( context,  serverTime );
                }
                else {
                    // onFinish comes before onFailure because no later step in this chain will
                    // send it.
                    callback.onFinish();
                    callback.onFailure( "M029" );
                    return;
                } 

                // Reached only after the time was stored, so the status check reads the fresh
                // value from ServerTimeStore.
                checkDeviceStatus( deviceID, "", "", callback ); 
                
            }
            
            @Override
            public void onError(String errorCode)
            {
                // A transport error ends activation here, so onFinish is sent before onFailure.
                callback.onFinish();
                callback.onFailure( errorCode );
            }
        });
        
    }

    /**
     * Checks local identity data, then asks the server to confirm signup with a token and the
     * stored server time. A 10-character device code is cut to its last 8, e.g. 0012345678 becomes
     * 12345678. An empty signupCode returns the short device ID. A non-empty one marks the result
     * as a signup, copies verUpdate and starts registerDevice with signupCode as the registration
     * code.
     */
    private void checkDeviceStatus( String deviceCode, final String signupCode, 
                                    final String verUpdate, final ResultCallback callback )
    {
        // Both checks run before any request, so their failures send neither onBegin nor onFinish.
        if( !DeviceIdentity.getInstance(context).hasData1() ) {
            callback.onFailure( "M002" );
            return;
            
        } else if( ! DeviceIdentity.getInstance(context).isClientValid() ) {
            AppLogger.log( "sam", "checkDeviceData fail" );
            callback.onFailure( "M003" );
            return;
        } 

        // device id: 10 - > 8
        if( deviceCode.length() == 10 )
            deviceCode= deviceCode.substring(2);

        // generate a token
        String token= "";
        // A null suffix selects the plain token; if generation throws, the request still goes out
        // with an empty token.
        try {
            token= DeviceIdentity.getInstance(context).generateToken(null);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        // server time
        String serverTime= ServerTimeStore.getServerTime(context) +"";

        // check with server
        apiClient.requestConfirmSignup( deviceCode, token, serverTime, 
        new TxnServerClient.ResponseListener()
        {

            @Override
            public void onStart()
            {
                // nothing
            }
            
            // Forwarded, which ends the activation chain started through initSession; on the
            // updatePersonalization path that listener forwards its own onFinish as well.
            @Override
            public void onFinish()
            {
                callback.onFinish();
            }
            
            @Override
            public void onSuccess(String result)
            {
                // An empty ReturnCode means getJsonField could not read the reply, which is
                // reported as M005 rather than as a server code.
                String returnCode = getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                AppLogger.log( tag, "onSuccess" );

                // invalid json format
                if( returnCode.isEmpty() ) {
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {

                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );
                    ktbResult.setReturnMsg( returnMsg );

                    // initSession passes an empty signupCode and updatePersonalization passes its
                    // regCode, which decides between returning the device ID and taking the
                    // registration path.
                    if( signupCode.isEmpty() ) {
                        ktbResult.setDeviceID( DeviceIdentity.getInstance(context).getShortId() );
                    }
                    else {
                        // Signup results carry IsSignup "Y" and the caller's verUpdate instead of
                        // a device ID.
                        ktbResult.setIsSignup( "Y" );
                        ktbResult.setVerUpdate( verUpdate );

                        // try to register
                        registerDevice( signupCode, callback );
                    }

                    // onSuccess is sent right after registerDevice starts, without waiting for its
                    // reply. registerDevice only ever calls onFailure, so a later registration
                    // failure can follow this success on the same callback.
                    callback.onSuccess( ktbResult );
                }
                else {
                    // Any other server code is passed through unchanged.
                    callback.onFailure(returnCode);
                }
            }
            
            @Override
            public void onError(String errorCode)
            {
                callback.onFailure( errorCode );
            }
        });
    }
    

    // get transaction signature string 
    String signChallenge(String txnData, String suffix)
    {
        // Produces a signature string. With no transaction data, it is a token built from suffix.
        // Otherwise the Challenge field of txnData is activated with a key computed from the whole
        // txnData, together with suffix. Any exception leaves the empty string, so callers have to
        // treat an empty return as failure.
        String sig= "";

        try {
            if( txnData == null ) {
               sig= DeviceIdentity.getInstance(context).generateToken(suffix);
            } else {
                String challenge= getJsonField( txnData, "Challenge" );
                // Only the transaction text goes to computeKey; its six other arguments are null.
                byte[] key= DeviceIdentity.getInstance(context).computeKey(txnData, null, null, null, null, null, null);
                sig= DeviceIdentity.getInstance(context).activate(challenge, key, suffix);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

        return sig;
    }


    /**
     * Requests the pending transaction list, decrypts the TxnList field and returns one KtbTxn per
     * entry. Only ID, status, channel, type and date are copied from each parsed Transaction into
     * the result. A 10-character device ID is cut to its last 8 before sending.
     */
    void getTxnList(String deviceID, final ResultCallback callback )
    {
        // request
        // device id: 10 - > 8
        if( deviceID.length() == 10 ) {
            deviceID= deviceID.substring(2);
        }

        apiClient.requestXTxnList( deviceID, new TxnServerClient.ResponseListener()
        {
            // This listener forwards both onStart and onFinish, so none of the reply branches
            // below call onFinish themselves.
            @Override
            public void onStart() 
            {
                callback.onBegin();
            }
     
            @Override
            public void onFinish() 
            {
                callback.onFinish();
            }
           
            @Override
            public void onError(String errorCode) 
            {
                callback.onFailure( errorCode );
            }
    
            @Override
            public void onSuccess(String result) 
            {
                AppLogger.log( tag, "getXTxnList:" + result );
                String returnCode = getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                // TxnList is Base64 text of the encrypted list. It is read before ReturnCode is
                // checked, so decryption is attempted even on refusals.
                String txnList= getJsonField( result, "TxnList" );
                // Stays empty unless decryption succeeds; an empty string would make
                // parseTransactions throw.
                String txnData= "";         // decrypted txn list json

                // decrypt txn list
                try {
                    String clientKey= DeviceIdentity.getInstance(context).getClientKey();
                    // The key is the hash of the device's client key, the same key setDeviceInfo
                    // uses to encrypt the device name.
                    byte[] sk= CipherUtil.sha256(clientKey);
                    // Sixteen zero bytes serve as the IV here and in every other decrypt and
                    // encrypt call in this class.
                    byte[] iv= { (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };
                    // Base64.DEFAULT decoding accepts line breaks and padding; malformed Base64
                    // throws IllegalArgumentException, which is caught below like a cipher
                    // failure.
                    byte[] decrypted= CipherUtil.decrypt(iv, sk, Base64.decode(txnList.getBytes(StandardCharsets.UTF_8), 
                                                                        Base64.DEFAULT));
                    txnData= new String(decrypted, StandardCharsets.UTF_8);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    // a refusal carries no list: its code is reported below
                    if( "0000".equals( returnCode ) ) {
                        // Only a successful reply whose list cannot be decrypted is reported as
                        // M008.
                        callback.onFailure( "M008" );
                        return;
                    }
                }

                // Checked after decryption, so an unreadable reply whose TxnList also failed to
                // decrypt reaches this M005 branch.
                if( returnCode.isEmpty() ) {
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {

                    // parse json
                    Transaction[] txnArray= null;
                    try {
                        // Malformed decrypted JSON, or an entry without TxnStatus, ends here as
                        // M005.
                        txnArray= parseTransactions( txnData );
                    } catch( JSONException e ) {
                        e.printStackTrace();
                        callback.onFailure( "M005" );
                        return;
                    }

                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );
                    ktbResult.setReturnMsg( returnMsg );

                    // txn array
                    ArrayList<KtbTxn> ktbArray= new ArrayList<KtbTxn>();
                    // An empty array skips the loop and yields an empty list, still reported
                    // through onSuccess.
                    if( 0 != txnArray.length ) {
                        for( Transaction txn : txnArray ) {
                            KtbTxn ktb= new KtbTxn();
                            ktb.setTxnID( txn.getTxnID() );
                            ktb.setTxnStatus( txn.getTxnStatus() );
                            ktb.setTxnChannel( txn.getTxnChannel() );
                            ktb.setTxnType( txn.getTxnType() );
                            ktb.setTxnDate( txn.getTxnDate() );

                            ktbArray.add( ktb );
                        }
                    }

                    ktbResult.setTxnList( ktbArray );
                    callback.onSuccess(ktbResult);
                }
                else {
                    callback.onFailure( returnCode );
                }

            }
        });
    }
    

    /**
     * Signs up the device with the user ID, its init value and a registration code. If the reply
     * succeeds with 192 characters of PersoData, the server's DeviceID is registered locally, the
     * data is saved and initSession continues the chain. A missing init value fails at once with
     * M026, and no request is sent.
     */
    void activateDevice(String userId, String regCode, final ResultCallback callback )
    {
        String data= DeviceIdentity.getInstance(context).getInitValue();
        // Checked before the request, so this failure sends neither onBegin nor onFinish.
        if( data == null || data.isEmpty() ) {
            callback.onFailure("M026");
        }
        else {
            apiClient.requestSimpleSignup(userId, data, regCode, 
            new TxnServerClient.ResponseListener()
            {
                @Override
                public void onStart()
                {
                    callback.onBegin();
                }
                
                // Left empty because a successful signup continues into initSession, whose final
                // listener sends onFinish; each branch that ends here calls it itself.
                @Override
                public void onFinish()
                {
                    // nothing to do
                }
                
                @Override
                public void onSuccess(String result)
                {
                    String returnCode = getJsonField( result, "ReturnCode" );
                    String returnMsg= getJsonField( result, "ReturnMsg" );
                    // PersoData must be exactly 192 characters; any other length, including an
                    // empty field, fails as M005.
                    String persoData= getJsonField( result, "PersoData" );
                    String deviceID= getJsonField( result, "DeviceID" );

                    // invalid json format
                    if( returnCode.isEmpty() ) {
                        // Each ending branch sends onFinish before onFailure because the
                        // listener's own onFinish does nothing.
                        callback.onFinish();
                        callback.onFailure( "M005" );
                        return;
                    }

                    // response
                    if( "0000".equals( returnCode ) ) {

                        // perso data
                        if( persoData.length() == 192 ) {

                            // Registration and saving come before initSession, because the chain
                            // ends in checkDeviceStatus, which fails with M002 or M003 when
                            // DeviceIdentity reports no data or an invalid client.
                            DeviceIdentity.getInstance(context).register( deviceID );
                            DeviceIdentity.getInstance(context).saveData1(persoData);
                            // The server's DeviceID, not the caller's userId, is used for the time
                            // sync and status check that follow.
                            initSession( deviceID, callback );
                            
                        }
                        else {
                            callback.onFinish();
                            callback.onFailure( "M005" );
                        }
                    } 
                    else {
                        callback.onFinish();
                        callback.onFailure(returnCode);
                    }
                    
                }
                
                @Override
                public void onError(String errorCode)
                {
                    callback.onFinish();
                    callback.onFailure(errorCode);
                }
            });
                
        } 
        
    }
    
    /**
     * Same flow as activateDevice, but the signup request also sends the activation code and an OS
     * version string built from the release name. For example, release 8.1.0 gives 2810.
     */
    void activateDeviceExtended(String userId, String activeCode, String regCode, final ResultCallback callback )
    {
        String data= DeviceIdentity.getInstance(context).getInitValue();
        if( data == null || data.isEmpty() ) {
            callback.onFailure("M026");
        }
        else {
            // os version
            String osVersion= "2" + Build.VERSION.RELEASE.replace(".", "");
        
            // The listener's onStart forwards onBegin; onFinish is left to each ending branch or
            // to the chain continued by initSession.
            apiClient.requestSignupDevice(userId, activeCode, data, regCode, osVersion,
            new TxnServerClient.ResponseListener()
            {

                @Override
                public void onStart()
                {
                    callback.onBegin();
                }
                
                @Override
                public void onFinish()
                {
                    // nothing to do
                }
                
                @Override
                public void onSuccess(String result)
                {
                    String returnCode = getJsonField( result, "ReturnCode" );
                    String persoData= getJsonField( result, "PersoData" );
                    String deviceID= getJsonField( result, "DeviceID" );
                    String returnMsg= getJsonField( result, "ReturnMsg" );

                    // invalid json format
                    if( returnCode.isEmpty() ) {
                        // Each ending branch sends onFinish itself before onFailure, as in
                        // activateDevice.
                        callback.onFinish();
                        callback.onFailure( "M005" );
                        return;
                    }

                    // response
                    if( "0000".equals( returnCode ) ) {

                        // perso data
                        if( persoData.length() == 192 ) {

                            // Same order as activateDevice: register the DeviceID and save the
                            // 192-character perso data before initSession runs the time sync and
                            // status check.
                            DeviceIdentity.getInstance(context).register(deviceID);
                            DeviceIdentity.getInstance(context).saveData1(persoData);
                            initSession( deviceID, callback );
                            
                        }
                        else {
                            callback.onFinish();
                            callback.onFailure( "M005" );
                        }
                    } 
                    else {
                        callback.onFinish();
                        callback.onFailure(returnCode);
                    }
                }
                
                @Override
                public void onError(String errorCode)
                {
                    callback.onFinish();
                    callback.onFailure(errorCode);
                }
            });
            
        } 
        
    }
    
    /**
     * True only when DeviceIdentity reports valid data and a non-empty short ID; if either check
     * fails, the result is false.
     */
    boolean isDeviceActivated()
    {
        if( DeviceIdentity.getInstance(context).isValid() ) {
            if( DeviceIdentity.getInstance(context).getShortId().isEmpty() ) {
                return false;
            }
            else 
                return true;

        } 

        return false;
    }
    
    public String getDeviceId()
    {
        // Returns the short ID as stored, without the 10-to-8 trimming applied before requests.
        return DeviceIdentity.getInstance(context).getShortId();
    }
    
    
    /**
     * Decrypts transaction data with a key derived from the transaction ID and returns the plain
     * text. Errors come back through the same String return: M007 when the key cannot be built,
     * M008 when Base64 decoding or decryption fails. Callers have to tell these codes apart from
     * data.
     */
    String decryptTxnData( String txnID, String txnData )
    {
        String key;
        try {
            // suffixedId derives the key text from txnID, the same derivation used in
            // confirmTransaction and fetchOtpTransaction.
            key= DeviceIdentity.getInstance(context).suffixedId(txnID);
        }
        catch(Exception e) {
            e.printStackTrace();
            return "M007";
        }
        
        // decrypt txn data
        try {
            // Same hash, zero IV and Base64 handling as the other transaction decrypt paths in
            // this class.
            byte[] sk= CipherUtil.sha256(key);
            byte[] iv= { (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };
            byte[] decrypted= CipherUtil.decrypt(iv, sk, Base64.decode(txnData.getBytes(StandardCharsets.UTF_8), 
                                                                Base64.DEFAULT));

            return new String(decrypted, StandardCharsets.UTF_8);
            
        } catch(Exception e) {
            e.printStackTrace();
            return "M008";
        }
    }
    
    /**
     * Fetches the device's name, status and registration date. On success these are packed with
     * ReturnMsg into a JSON object, and its text is placed in the result's ReturnMsg, so callers
     * parse ReturnMsg as JSON.
     */
    void getDeviceInfo( String deviceID, final ResultCallback callback )
    {
        // request
        // device id: 10 -> 8

        if( deviceID.length() == 10 )
            deviceID= deviceID.substring(2);
        
        apiClient.requestDevInfo(deviceID, new TxnServerClient.ResponseListener()
        {

            @Override
            public void onStart()
            {
                callback.onBegin();
            }

            @Override
            public void onFinish()
            {
                callback.onFinish();
            }

            @Override
            public void onSuccess(String result)
            {
                AppLogger.log( tag, "getDevInfo onSuccess:" + result );
                // Fields missing from the reply become empty strings in the packed object rather
                // than being left out.
                String returnCode = getJsonField( result, "ReturnCode" );
                String deviceName= getJsonField( result, "DeviceName" );
                String deviceStatus= getJsonField( result, "DeviceStatus" );
                String registerDate= getJsonField( result, "RegisterDate" );
                String returnMsg= getJsonField( result, "ReturnMsg" );

                // invalid json format
                if( returnCode.isEmpty() ) {
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {

                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );

                    // A new object is built instead of passing the reply on, so only these four
                    // fields reach the caller.
                    JSONObject jsData= new JSONObject();
                    try {
                        jsData.put( "DeviceName", deviceName );
                        jsData.put( "DeviceStatus", deviceStatus );
                        jsData.put( "RegisterDate", registerDate );
                        jsData.put( "ReturnMsg", returnMsg );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    ktbResult.setReturnMsg( jsData.toString() );
                    callback.onSuccess( ktbResult );
                }
                else {
                    callback.onFailure( returnCode );
                }
            }

            @Override
            public void onError(String errorcode)
            {
                callback.onFailure( errorcode );
            }
        });
        
    }
    
    /**
     * Asks the server to cancel one transaction for the device, after cutting a 10-character
     * device ID to its last 8. Success returns the server's ReturnCode and ReturnMsg unchanged.
     */
    void cancelTxn(String deviceID, String txnId, final ResultCallback callback)
    {
        // request
        // device id: 10 -> 8
        if( deviceID.length() == 10 )
			deviceID= deviceID.substring(2);
        
        // onStart and onFinish are both forwarded, so the branches below only report the outcome.
        apiClient.requestCancelTxn(deviceID, txnId, new TxnServerClient.ResponseListener()
        {

            @Override
            public void onStart()
            {
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
                callback.onFinish();
            }
            
            @Override
            public void onSuccess(String result)
            {
                String returnCode = getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );

                // invalid json format
                if( returnCode.isEmpty() ) {
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {

                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );

                    ktbResult.setReturnMsg( returnMsg );
                    callback.onSuccess( ktbResult );
                }
                else {
                    callback.onFailure( returnCode );
                }
            }
            
            @Override
            public void onError(String errorcode)
            {
                callback.onFailure( errorcode );
            }
        });
        
    }
    
    /**
     * Asks the server whether an app update or a perso data update is due for verNo on android.
     * VerUpdate "Y" ends with a success carrying that flag. Otherwise PersoUpdate "Y" hands off to
     * updatePersonalization with regCode. Otherwise the result reports IsSignup from the local
     * identity check.
     */
    void checkVersionUpdate(String deviceID, String verNo, final String regCode, final ResultCallback callback)
    {
        // Final copy of the trimmed ID so the listener can test it and pass it on.
        final String deviceCode;

        // request
        // device id: 10 -> 8
        if( deviceID.length() == 10 ) {
            deviceCode= deviceID.substring(2);
        } else
            deviceCode= deviceID;
        
        // The platform name is fixed to the literal android for this request.
        apiClient.requestCheckUpdate(verNo, "android", deviceCode, new TxnServerClient.ResponseListener()
        {
            
            @Override
            public void onStart()
            {
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
                callback.onFinish();
            }
            
            @Override
            public void onError(String errorCode)
            {
                callback.onFailure( errorCode );
            }
    
            @Override
            public void onSuccess(String result)
            {
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                String verUpdate= getJsonField( result, "VerUpdate" );
                String persoUpdate= getJsonField( result, "PersoUpdate" );

                // invalid json format
                if( returnCode.isEmpty() ) {
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {

                    // ver update
                    if( "Y".equals( verUpdate ) ) {
                        // An app update takes priority: PersoUpdate is not looked at when
                        // VerUpdate is "Y".
                        KtbResult ktbResult= new KtbResult();
                        ktbResult.setReturnCode( returnCode );
                        ktbResult.setReturnMsg( returnMsg );
                        ktbResult.setVerUpdate( verUpdate );
                        callback.onSuccess( ktbResult );
                    }
                    else {
                        // perso update
                        if( "Y".equals( persoUpdate ) ) {
                            // update perso
                            updatePersonalization( deviceCode, regCode, verUpdate, callback );
                        }
                        else {
                            // Reached when neither update is due; the verUpdate value, which is
                            // not "Y" here, is still copied into the result.
                            KtbResult ktbResult= new KtbResult();
                            ktbResult.setReturnCode( returnCode );
                            ktbResult.setReturnMsg( returnMsg );
                            ktbResult.setVerUpdate( verUpdate );

                            // as there is no upgrade required
                            // process to other
                            if( DeviceIdentity.getInstance(context).hasData1()  
                                && DeviceIdentity.getInstance(context).isClientValid() ) {

                                // A device with data and a valid client counts as signed up. When
                                // it also has a usable device code, registerDevice runs with
                                // regCode, and onSuccess is sent without waiting for it.
                                ktbResult.setIsSignup( "Y" );
                                // An empty code or the literal blank skips registration but keeps
                                // IsSignup "Y".
                                if( !deviceCode.isEmpty() && !"blank".equals(deviceCode) ) {
                                    // register this device
                                    registerDevice( regCode, callback );
                                }
                            }
                            else {
                                // Missing or invalid local data gives IsSignup "N" and still ends
                                // in onSuccess, not a failure.
                                ktbResult.setIsSignup( "N" );
                            }
                            callback.onSuccess( ktbResult );
                        }
                    }
                }
                else {
                    callback.onFailure( returnCode );
                }
            }
        });
        
    }

    // register the device with the given device id
    public void registerDeviceWithId(String deviceID, String regCode, final ResultCallback callback)
    {
        // os version
        String osVersion= "2" + Build.VERSION.RELEASE.replace(".", "");

        // Registers the given device ID, sent as given without 10-to-8 trimming, with the
        // registration code and the OS version string; e.g. release 13 gives 213. This listener
        // sends neither onBegin nor onFinish.
        apiClient.requestRegisterDevice(deviceID, regCode, osVersion, 
        new TxnServerClient.ResponseListener()
        {

            @Override
            public void onStart()
            {
                // nothing
            }

            @Override
            public void onFinish()
            {
                // nothing
            }

            @Override
            public void onError(String errorCode)
            {
                // An error callback carrying "0000" is ignored and reaches the caller as neither
                // success nor failure.
                if( ! "0000".equals( errorCode ) ) {
                    callback.onFailure( errorCode );
                }
            }

            @Override
            public void onSuccess(String result)
            {
                AppLogger.log( tag, "registerDevice result:" + result );
                // Only ReturnCode decides the outcome; the ReturnMsg field is read but not put
                // into the result.
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );

                if( ! "0000".equals( returnCode ) ) {
                    callback.onFailure( returnCode );
                }
                else {
                    // the caller reads ReturnMsg as JSON object text: hand it the whole reply
                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );
                    ktbResult.setReturnMsg( result );
                    callback.onSuccess( ktbResult );
                }
            }
        });
    }

    // register the device
    private void registerDevice(String regCode, final ResultCallback callback)
    {
        // os version
        String osVersion= "2" + Build.VERSION.RELEASE.replace(".", "");

        // Registers the stored short device ID with regCode. It is started from checkDeviceStatus
        // and checkVersionUpdate right before they send onSuccess. This listener therefore reports
        // only failures and sends no onBegin, onFinish or onSuccess.
        apiClient.requestRegisterDevice(DeviceIdentity.getInstance(context).getShortId(), 
                                        regCode, osVersion, 
        new TxnServerClient.ResponseListener()
        {

            @Override
            public void onStart()
            {
                // nothing
            }

            @Override
            public void onFinish()
            {
                // nothing
            }

            @Override
            public void onError(String errorCode)
            {
                // A "0000" error code is ignored, as in registerDeviceWithId.
                if( ! "0000".equals( errorCode ) ) {
                    callback.onFailure( errorCode );
                }
            }

            @Override
            public void onSuccess(String result)
            {
                AppLogger.log( tag, "registerDevice result:" + result );
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );

                // A successful registration produces no callback at all.
                if( ! "0000".equals( returnCode ) ) {
                    callback.onFailure( returnCode );
                }
            }
        });
    }

    
    /**
     * Checks local identity, then sends the device code, init value, regCode and OS version to
     * request new perso data. A 192-character PersoData is saved after updateCode("000").
     * checkDeviceStatus then continues with regCode as signup code, so a non-empty regCode ends
     * the chain in the registration path.
     */
    private void updatePersonalization(String deviceID, String regCode, 
                               final String verUpdate, final ResultCallback callback)
    {
        // Final trimmed copy sent with the request; the listener later rebuilds its own device ID
        // from the stored short ID.
        final String deviceCode;

        // Both local checks run before any request, so these failures send no onBegin or onFinish.
        if( !DeviceIdentity.getInstance(context).hasData1() ) {
            callback.onFailure( "M002" );
            return;
            
        } else if( ! DeviceIdentity.getInstance(context).isClientValid() ) {
            callback.onFailure( "M003" );
            return;
        } 

        // device id: 10 -> 8
        if( deviceID.length() == 10 )
            deviceCode= deviceID.substring(2);
        else 
            deviceCode= deviceID;

        String initValue= DeviceIdentity.getInstance(context).getInitValue();

        // os version
        String osVersion= "2" + Build.VERSION.RELEASE.replace(".", "");

        apiClient.requestUpdatePerso( deviceCode, initValue, regCode, osVersion, 
        new TxnServerClient.ResponseListener()
        {

            // onStart and onFinish are forwarded here, and checkDeviceStatus forwards its own
            // onFinish too when the chain continues.
            @Override
            public void onStart()
            {
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
                callback.onFinish();
            }
            
            @Override
            public void onSuccess(String result)
            {
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                String persoData= getJsonField( result, "PersoData" );
                String serverTime= getJsonField( result, "ServerTime" );
                // The ID for the follow-up status check comes from DeviceIdentity, not from the
                // deviceID argument, and is trimmed from 10 to 8 characters the same way.
                String deviceID= DeviceIdentity.getInstance(context).getShortId();
                if( deviceID.length() == 10 ) {
                    deviceID= deviceID.substring(2);
                }

                // log (length only, the perso data is secret)
                AppLogger.log( "updatePerso_persoData", "length:" + persoData.length() + " deviceID:" + deviceID );

                // parse
                if( persoData.isEmpty() ) {
                    // An empty PersoData is checked before ReturnCode, so an unreadable or refused
                    // reply without it is reported as M030 rather than as M005 or its own code.
                    callback.onFailure( "M030" );
                }
                else {
                    // Perso data is not empty

                    // server time
                    ServerTimeStore.setServerTime( context,  serverTime );


                    // Reached after the server time was already stored, so a reply that fails from
                    // here on still updates ServerTimeStore. An empty ReturnCode means the reply
                    // could not be read.
                    if( returnCode.isEmpty() ) {

                        callback.onFailure( "M005" );
                    }
                    else {

                        if( "0000".equals(returnCode) ) {

                            // perso data
                            if( persoData.length() == 192 ) {
                                // The stored code is reset before the new perso data is saved;
                                // both happen before checkDeviceStatus re-runs its hasData1 and
                                // isClientValid checks.
                                DeviceIdentity.getInstance(context).updateCode("000");
                                DeviceIdentity.getInstance(context).saveData1(persoData);

                                // regCode is passed as the signup code, so a non-empty regCode
                                // leads checkDeviceStatus into registerDevice and an IsSignup "Y"
                                // result.
                                checkDeviceStatus( deviceID, regCode, verUpdate, callback );
                            }
                            else {
                                returnCode= "M005";
                                callback.onFailure( returnCode );
                            }
                        }
                        else {
                            callback.onFailure(returnCode);
                        }
                    }
                }
            }
            
            @Override
            public void onError(String errorCode)
            {
                callback.onFailure( errorCode );
            }
        });
        
    }
    
    /**
     * Refreshes the stored server time, then confirms the transaction through confirmTransaction
     * whatever the time reply said; only a transport error stops the chain here.
     */
    void syncTimeThenConfirm(String deviceID, String txnId, final ResultCallback callback)
    {
        apiClient.requestServerTime( deviceID, new TxnServerClient.ResponseListener()
        {
            @Override
            public void onStart()
            {
                // The only onBegin of the whole confirm chain is sent from this first request.
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
                // nothing
            }
            
            @Override
            public void onSuccess(String result)
            {
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                String serverTime= getJsonField( result, "ServerTime" );

                // A bad code, or a time shorter than 14 characters, is skipped without error,
                // leaving the previously stored time for the confirm step.
                if( "0000".equals(returnCode) && 14<= serverTime.length() ) {
                    ServerTimeStore.setServerTime( context,  serverTime );
                }

                confirmTransaction( deviceID, txnId, callback ); 
                
            }
            
            @Override
            public void onError(String errorCode)
            {
                // onFinish is sent here because the confirm chain never starts.
                callback.onFinish();
                callback.onFailure( errorCode );
            }
        });
        
    }
    
    /**
     * Fetches one transaction and decrypts its TxnData with a key derived from txnId, then signs
     * the decrypted Challenge. It sends that signature for verification together with the stored
     * server time and the last six characters of the client key. Every failure before the verify
     * request sends onFinish and then onFailure itself, since the fetch listener's hooks are
     * empty.
     */
    private void confirmTransaction(String deviceID, String txnId, final ResultCallback callback)
    {
        // device id: 10 -> 8
        if( deviceID.length() == 10 )
            deviceID= deviceID.substring(2);

        // Final copy of the trimmed ID for use inside the nested listeners.
        final String deviceCode= deviceID;
        
        apiClient.requestXTxn(deviceID, txnId, new TxnServerClient.ResponseListener() {

            @Override
            public void onStart() 
            {
                // no process
            }
     
            @Override
            public void onFinish() 
            {
                // no process
            }
           
            @Override
            public void onError(String errCode) 
            {
                callback.onFinish();
                callback.onFailure( errCode );
            }
    
            @Override
            public void onSuccess(String data) 
            {
                // logs the response; the extracted part is not used
                extractJson( data );
                
                String returnCode= getJsonField( data, "ReturnCode" );
                String returnMsg= getJsonField( data, "ReturnMsg" );
                String txnStatus= getJsonField( data, "TxnStatus" );
                // TxnData is Base64 text of the encrypted transaction body; TxnStatus is read but
                // not used on this path.
                String txnData= getJsonField( data, "TxnData" );
                String key;
                
                // return code of failure
                if( returnCode.isEmpty() ) {
                    // Each early exit sends onFinish before onFailure because the fetch listener
                    // does not forward onFinish.
                    callback.onFinish();
                    callback.onFailure( "M005" );
                    return;
                }
                
                // response
                if( ! "0000".equals( returnCode ) ) {
                    callback.onFinish();

                    // ReturnCode is not "0000": the refusal is reported as a failure
                    callback.onFailure( returnCode );
                    return;
                }
               
                // key for the txn data
                try {
                    // suffixedId derives the key text from txnId, the same derivation used by
                    // decryptTxnData and fetchOtpTransaction.
                    key= DeviceIdentity.getInstance(context).suffixedId(txnId);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    callback.onFinish();
                    callback.onFailure( "M007" );
                    return;
                }
                
                // decrypt txn data
                try {
                    byte[] sk= CipherUtil.sha256(key);
                    byte[] iv= { (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                                 (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };
                    // Malformed Base64 or a cipher failure is caught below and reported as M008.
                    byte[] decrypted= CipherUtil.decrypt(iv, sk, Base64.decode(txnData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                    txnData= new String(decrypted, StandardCharsets.UTF_8);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                    callback.onFinish();
                    callback.onFailure( "M008" );
                    return;
                }
                AppLogger.log( tag, "new txndata1:" + txnData ); 
   
                
                // compute hmac
                String hmac;
                // computeKey takes the decrypted transaction text, and the hmac is the Challenge
                // activated with that key and no suffix. A failure in either step reports M003.
                try {
                    // challenge
                    byte[] sk= DeviceIdentity.getInstance(context).computeKey(txnData, null, null, null, null, null, null);
                    String challenge= getJsonField( txnData, "Challenge" );
                    hmac= DeviceIdentity.getInstance(context).activate(challenge, sk, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinish();
                    callback.onFailure( "M003" );
                    return;
                }
                    
                // server time
                String serverTime= ServerTimeStore.getServerTime(context);
                    
                // last 6 digits of client key
                String client;
                // The client key is read again here for its tail; failure to read it gives M007,
                // like a failed key derivation.
                try {
                    client= DeviceIdentity.getInstance(context).getClientKey();
                } catch( Exception e ) {
                    e.printStackTrace();
                    callback.onFinish();
                    callback.onFailure( "M007" );
                    return;
                }
                // Keeps only the last six characters, e.g. ABCDEFGHIJ becomes EFGHIJ; a key of six
                // characters or fewer is sent whole.
                if( client.length() > 6 ) 
                    client= client.substring( client.length() - 6 );
                    
                // Last request of the chain: it sends the trimmed device ID, transaction ID, hmac,
                // stored server time and key tail.
                apiClient.requestVerifySignOtp(deviceCode, 
                         txnId, hmac, serverTime, client,
                         new TxnServerClient.ResponseListener() {
                    @Override
                    public void onFinish() 
                    {
                        // The one onFinish forwarded for a chain that got as far as verification.
                        callback.onFinish();
                    }
        
                    @Override
                    public void onStart() 
                    {
                        // nothing
                    }
                        
                    @Override
                    public void onSuccess(String result) 
                    {
                        AppLogger.log( tag, "verify_SignedOTP:" + result );
                        String returnCode = getJsonField( result, "ReturnCode" );
                        String returnMsg = getJsonField( result, "ReturnMsg" );
                            
                        // return code of failure
                        if( returnCode.isEmpty() ) {
                            callback.onFailure( "M005" );
                            return;
                        }
                            
                        // response
                        if( "0000".equals( returnCode ) ) {
                                
                            KtbResult ktbResult= new KtbResult();
                            ktbResult.setReturnCode( returnCode );
                            // On success the result carries a fixed message, not the server's
                            // ReturnMsg.
                            ktbResult.setReturnMsg( "verify success" );

                            callback.onSuccess( ktbResult );
                        }
                        else {
                            // ReturnCode is not "0000": the refusal is reported once, as a failure
                            callback.onFailure( returnCode );
                        }
                    }
                        
                    @Override
                    public void onError(String errCode) 
                    {
                        callback.onFailure( errCode );
                    }
                });
                
            }
        });
       
    }

    // parse and change txn data to "Transaction"
    private Transaction parseTransaction( String txnData, String txnStatus )
    {
        // Builds a Transaction from one transaction's JSON text. Each named field is copied, with
        // missing ones as empty strings, and the whole text is kept as TxnData. TxnStatus comes
        // from the caller instead of from the text.
        Transaction data= new Transaction();

        data.setTxnData( txnData );
        data.setTxnID( getJsonField( txnData, "TxnID" ) );
        data.setChallenge( getJsonField( txnData, "Challenge" ) );
        data.setAuthCode( getJsonField( txnData, "AuthCode" ) );
        data.setTxnChannel( getJsonField( txnData, "TxnChannel" ) );
        data.setTxnType( getJsonField( txnData, "TxnType" ) );
        data.setTxnDate( getJsonField( txnData, "TxnDate" ) );
        data.setTxnCode( getJsonField( txnData, "TxnCode" ) );
        data.setTxnValue1( getJsonField( txnData, "TxnValue1" ) );
        data.setTxnValue2( getJsonField( txnData, "TxnValue2" ) );
        data.setTxnValue3( getJsonField( txnData, "TxnValue3" ) );
        data.setTxnValue4( getJsonField( txnData, "TxnValue4" ) );
        data.setTxnValue5( getJsonField( txnData, "TxnValue5" ) );
        data.setTxnValue6( getJsonField( txnData, "TxnValue6" ) );
        data.setTxnItem1( getJsonField( txnData, "TxnItem1" ) );
        data.setTxnItem2( getJsonField( txnData, "TxnItem2" ) );
        data.setTxnItem3( getJsonField( txnData, "TxnItem3" ) );
        data.setTxnItem4( getJsonField( txnData, "TxnItem4" ) );
        data.setTxnItem5( getJsonField( txnData, "TxnItem5" ) );
        data.setTxnItem6( getJsonField( txnData, "TxnItem6" ) );
        data.setOpenUrlScheme( getJsonField( txnData, "OpenUrlScheme" ) );

        data.setTxnStatus( txnStatus );

        // txn items
        ArrayList<String> itemArray= new ArrayList<String>();
        ArrayList<String> valueArray= new ArrayList<String>();

        // Collects item/value pairs 1 to 6 in order and stops at the first empty item. For
        // example, with TxnItem1 and TxnItem2 set and TxnItem3 empty, two pairs are kept even if
        // TxnItem4 is set.
        for( int i= 1; i < 7; i++ ) {
            String item= getJsonField( txnData, "TxnItem" + i );
            String val= getJsonField( txnData, "TxnValue" + i );

            if( item.isEmpty() )
                break;
            else {
                itemArray.add( item );
                // A value is added whenever its item is present, so an item without a value adds
                // an empty string and both lists keep the same length.
                valueArray.add( val );
            }
        }

        // The zero-length array only tells toArray the element type; toArray allocates a new array
        // of the right size.
        String[] emptyArray= new String[0];
        data.setTxnItem( itemArray.toArray(emptyArray) );
        data.setTxnValue( valueArray.toArray(emptyArray) );

        return data;
    }
          
    /**
     * Fetches a transaction like confirmTransaction, but sends no verification request. It returns
     * the decrypted TxnData, the TxnStatus and the signed Challenge as QsendOTP in the result.
     * Every outcome sends onFinish itself because this listener's hooks are empty.
     */
    private void fetchOtpTransaction( String deviceID, String txnId, final ResultCallback callback )
    {
        // device id: 10 -> 8
        final String deviceCode;
        // A 10-character device ID is cut to its last 8 before the request.
        if( deviceID.length() == 10 )
            deviceCode= deviceID.substring(2);
        else 
            deviceCode= deviceID;

        apiClient.requestXTxn(deviceCode, txnId, new TxnServerClient.ResponseListener() {

            @Override
            public void onStart() 
            {
                // nothing for client
            }
     
            @Override
            public void onFinish() 
            {
                // nothing for client
            }
           
            @Override
            public void onError(String errCode) 
            {
                callback.onFinish();
                callback.onFailure( errCode );
            }
    
            @Override
            public void onSuccess(String result) 
            {
                AppLogger.log( tag, "otp Txn result:" + result );

                // logs the response; the extracted part is not used
                extractJson( result );

                // An empty ReturnCode means the raw reply could not be parsed and is reported as
                // M005.
                String returnCode= getJsonField( result, "ReturnCode" );
                String txnStatus= getJsonField( result, "TxnStatus" );

                String returnMsg= getJsonField( result, "ReturnMsg" );
                String txnData= getJsonField( result, "TxnData" );
                String key;
                
                // invalid json format
                if( returnCode.isEmpty() ) {
                    callback.onFinish();
                    callback.onFailure( "M005" );
                    return;
                }
                
                // response
                if( "0000".equals( returnCode ) ) {

                    // key for the txn data
                    try {
                        // The key text depends on txnId and is hashed below, as in
                        // confirmTransaction.
                        key= DeviceIdentity.getInstance(context).suffixedId(txnId);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        callback.onFinish();
                        callback.onFailure( "M007" );
                        return;
                    }

                    // decrypt txn data
                    try {
                        byte[] sk= CipherUtil.sha256(key);
                        byte[] iv= { (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                            (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                            (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, 
                            (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };
                        byte[] decrypted= CipherUtil.decrypt(iv, sk, Base64.decode(txnData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                        txnData= new String(decrypted, StandardCharsets.UTF_8);

                    } catch(Exception e) {
                        e.printStackTrace();
                        callback.onFinish();
                        callback.onFailure( "M008" );
                        return;
                    }

                    // compute hmac to return (for final return)
                    String challenge;
                    // Declared outside the try; a failure in computeKey, the Challenge read or
                    // activate becomes M003.
                    byte[] sk= null;

                    try {
                        // compute key
                        sk= DeviceIdentity.getInstance(context).computeKey(txnData, null, null, null, null, null, null);

                        // get challenge
                        challenge= getJsonField( txnData, "Challenge" );

                        // activate
                        String hmac= DeviceIdentity.getInstance(context).activate(challenge, sk, null);

                        // create a result for final
                        KtbResult ktbResult= new KtbResult();
                        ktbResult.setReturnCode( returnCode );
                        ktbResult.setReturnMsg( returnMsg );
                        ktbResult.setTxnStatus( txnStatus );
                        ktbResult.setTxnData( txnData );
                        // The signature goes back to the caller instead of being sent to the
                        // server.
                        ktbResult.setQsendOTP( hmac );

                        // On this path onFinish is sent before onSuccess.
                        callback.onFinish();
                        callback.onSuccess( ktbResult );
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                        callback.onFinish();
                        callback.onFailure( "M003" );
                        return;
                    }
                }
                else {
                    callback.onFinish();

                    // ReturnCode is not "0000"
                    callback.onFailure( returnCode );
                }
            }
        });
       
    }

    /**
     * Refreshes the stored server time, then fetches the transaction and its signature through
     * fetchOtpTransaction. A refused or short time reply is skipped, and the fetch still runs.
     */
    void syncTimeThenFetchOtp(String deviceID, String txnId, final ResultCallback callback)
    {
        apiClient.requestServerTime( deviceID, new TxnServerClient.ResponseListener()
        {
            @Override
            public void onStart()
            {
                // onBegin for the whole fetch chain is sent from here only.
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
                // nothing
            }
            
            @Override
            public void onSuccess(String result)
            {
                String returnCode= getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );
                String serverTime= getJsonField( result, "ServerTime" );

                if( "0000".equals(returnCode) && 14<= serverTime.length() ) {
                    ServerTimeStore.setServerTime( context,  serverTime );
                }

                // The untrimmed deviceID is passed on; fetchOtpTransaction trims it itself, while
                // the time request above got it as given.
                fetchOtpTransaction( deviceID, txnId, callback );
                
            }
            
            @Override
            public void onError(String errorCode)
            {
                // onFinish is sent here because fetchOtpTransaction is never reached.
                callback.onFinish();
                callback.onFailure( errorCode );
            }
        });
        
    }
    
    /**
     * Encrypts the new device name with the hash of the client key and sends it Base64-encoded,
     * together with the last six characters of the client key. Missing data fails with M002, and
     * an empty device ID or invalid client fails with M003, both before any request.
     */
    void setDeviceInfo( String deviceID, String deviceName, final ResultCallback callback )
    {
        // Keeps the untrimmed argument for the emptiness check; the request below uses the trimmed
        // deviceID.
        final String deviceCode= deviceID;

        String tail;

        if( !DeviceIdentity.getInstance(context).hasData1() ) {
            callback.onFailure( "M002" );
            return;
        } else if( "".equals( deviceCode ) || !DeviceIdentity.getInstance(context).isClientValid() ) {
            callback.onFailure( "M003" );
            return;
        }
        
        // device id: 10 -> 8
        if( deviceID.length() == 10 )
            deviceID= deviceID.substring(2);

        // last 6 digits of client key
        try {
            tail= DeviceIdentity.getInstance(context).getClientKey();
        } catch( Exception e ) {
            e.printStackTrace();
            callback.onFinish();
            callback.onFailure( "M007" );
            return;
        }

        // Keeps only the last six characters, as in confirmTransaction.
        if( tail.length() > 6 ) {
            tail= tail.substring( tail.length() - 6 );
        }

        // encrypt
        String encrypt;

        // Uses the same zero IV and hashed client key as the list decryption in getTxnList, in the
        // encrypt direction. The key is read again because tail is already shortened. The output
        // is encoded with URL_SAFE and NO_WRAP, which use - and _ in place of + and / and add no
        // line breaks.
        try {
            // get key 
            byte[] sk= CipherUtil.sha256(DeviceIdentity.getInstance(context).getClientKey());

            // init vector
            byte[] iv= { (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
                         (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 };

            // encrypt
            byte[] encrypted= CipherUtil.encrypt( iv, sk, deviceName.getBytes(StandardCharsets.UTF_8) );

            // base64 encoded result
            encrypt= Base64.encodeToString( encrypted, Base64.URL_SAFE|Base64.NO_WRAP );
        }
        catch( Exception e ) {
            // Cipher failures and encoding failures both report M008.
            e.printStackTrace();
            callback.onFinish();
            callback.onFailure( "M008" );
            return;
        }

        // onStart and onFinish are forwarded, so the reply branches below only report the outcome.
        apiClient.requestSetXDevInfo( deviceID, encrypt, tail, 
            new TxnServerClient.ResponseListener()
        {
            @Override
            public void onStart()
            {
                callback.onBegin();
            }
            
            @Override
            public void onFinish()
            {
               callback.onFinish();
            }
            
            @Override
            public void onSuccess(String result)
            {
                AppLogger.log( tag, "setXDevInfo onSuccess:" + result );
                String returnCode = getJsonField( result, "ReturnCode" );
                String returnMsg= getJsonField( result, "ReturnMsg" );

                // invalid json format
                if( returnCode.isEmpty() ) {
                    // An unreadable reply is reported as M005; any other non-"0000" code passes
                    // through unchanged.
                    callback.onFailure( "M005" );
                    return;
                }

                // response
                if( "0000".equals( returnCode ) ) {
                    KtbResult ktbResult= new KtbResult();
                    ktbResult.setReturnCode( returnCode );
                    ktbResult.setReturnMsg( returnMsg );
                    callback.onSuccess( ktbResult );
                }
                else {
                    callback.onFailure( returnCode);
                }
            }
            
            @Override
            public void onError(String errorCode)
            {
                callback.onFailure( errorCode );
            }
        });
    }

}
