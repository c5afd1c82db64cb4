package com.oblavik.silentdismissal.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavik.silentdismissal.R;
import com.oblavik.silentdismissal.app.SilentDismissal;
import com.oblavik.silentdismissal.util.HelperUtils;
import com.oblavik.silentdismissal.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The method to use when using this service to update any text on the screen should
 * use postServiceExecute(). Work on the response that should happen off the UI thread
 * belongs in the handleServerResponseInBackground() method - which is guaranteed to be
 * called before postServiceExecute().
 */
public abstract class ServiceCallTask extends AsyncTask<Void, Object, Void>
{

  private final String TAG = "ServiceCallTask";

  private String                 url;
  protected boolean              isError;
  protected Exception            errorException;
  protected String               errorMsg;
  protected int                  errorCode;
  protected final int            CUSTOM_ERROR_CODE = -422;
  private String                 serverResponse;
  private List<NameValuePair>    nameValuePairs;
  private Context                context;

  private static final int META_SERVER_VERSION = 1;
  private static final String META_SERVER_VERSION_KEY = "serverVersion";

  private static final String DEFAULT_SCHOOL_CODE = "app";
  private static final String DEFAULT_SCHOOL_DOMAIN = "silentdismissal";
  private static final String PREF_SCHOOL_CODE = "PREF_SCHOOL_CODE";
  private static final String PREF_DOMAIN = "PREF_DOMAIN";
  private static final String DEFAULT_BASE_SERVER_URL = getSilentDismissalUrl( DEFAULT_SCHOOL_CODE, DEFAULT_SCHOOL_DOMAIN );

  /**
   * Constructor
   *
   * @param context  - Context - Context of the Activity requesting this service
   * @param urlExtension - String - The path of the Silent Dismissal service
   *                       to connect to, relative to the base URL.
   */
  public ServiceCallTask( Context context, String urlExtension )
  {
    this.context = context;
    url = getBaseUrl( context ) + "/" + urlExtension;
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    // Clears the previous outcome on every run, including synchronous runs, so onPostExecute only
    // sees the result of this call.
    serverResponse = null;
    isError = false;
    errorException = null;
    errorMsg = null;
    errorCode = 0;
    preServiceExecute();
  }

  @Override
  protected Void doInBackground( Void... params )
  {
    executeServiceCall();
    return null;
  }

  /**
   * Runs all three phases on the calling thread, including the HTTP request and both response
   * callbacks. Unless stubbed, the caller must not be the UI thread.
   */
  public void executeServiceCallSynchronously()
  {
    onPreExecute();
    doInBackground();
    onPostExecute( null );
  }

  /**
   * When true, no request is made. The stubbed response is parsed exactly as a server reply would
   * be.
   */
  protected boolean isStubbed()
  {
    return false;
  }

  protected String getStubbedResponse()
  {
    // An isError of 0 makes the stub count as a success.
    return "{\"isError\":0,\"errorMsg\":\"\"}";
  }

  /**
   * This method is where server connection is actually established.
   * It also handles dealing with response data.
   * All data will be in format of json.
   */
  protected void executeServiceCall()
  {
    HttpClient httpClient = new DefaultHttpClient();

    try
    {
      // appendAppMetaData adds to this list, so getPostParams must return a mutable, non-null
      // list. Otherwise the resulting runtime exception ends up as BAD_REQUEST.
      nameValuePairs = getPostParams();

      this.appendAppMetaData( nameValuePairs );

      //Start, debugging info only
      StringBuffer postData = new StringBuffer();
      //The following loop is for displaying the request params only in the logs.
      for( NameValuePair valuePair : nameValuePairs )
      {
        // Only the log text is masked or trimmed. The real values are still posted in full.
        if( getSensitiveParams().contains( valuePair.getName() ) )
        {
          postData.append( valuePair.getName() + ":[SENSITIVE]" );
          continue;
        }
        String valueDebug;
        if( valuePair.getValue() == null )
        {
          valueDebug = "[NULL]";
        }
        else if( valuePair.getValue().length() > 512 )
        {
          valueDebug = "[TRIMMED]";
        }
        else
        {
          valueDebug = valuePair.getValue();
        }
        postData.append( valuePair.getName() + ":" + valueDebug );
      }
      //End, debugging info only

      if( isStubbed() )
      {
        Logger.log( TAG, "[STUBBED] URL:" + url + " with : " + postData.toString() );
        serverResponse = getStubbedResponse();
      }
      else
      {
        Logger.log( TAG, "connecting to:" + url + " with : " + postData.toString() );
        HttpPost httpPost = new HttpPost( url );
        httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );

        HttpResponse httpResponse = httpClient.execute( httpPost );

        // 400, 403 and 404 throw UnknownHostException, which is an IOException. They therefore end
        // up as COMMUNICATION_ERROR, like every other non-200 status.
        switch( httpResponse.getStatusLine().getStatusCode() )
        {
          case 200:
            // This local builder shadows the field, which is assigned explicitly below. Lines are
            // joined without separators.
            StringBuilder serverResponse = new StringBuilder();
            BufferedReader in = new BufferedReader( new InputStreamReader( httpResponse.getEntity().getContent() ) );
            String line;
            while( ( line = in.readLine() ) != null )
            {
              serverResponse.append( line );
            }
            this.serverResponse = serverResponse.toString();
            break;
          case 400:
          case 403:
          case 404:
            throw new UnknownHostException( "server response  " + httpResponse.getStatusLine().getStatusCode() );
          default:
            throw new IOException( "server response  " + httpResponse.getStatusLine().getStatusCode() );
        }
      }

      Logger.log( TAG, "server response " + serverResponse );
      //convert the Server Response into a JSON object
      JSONObject jsonObject = new JSONObject( serverResponse );

      // A missing isError or errorMsg key throws JSONException and becomes JSON_ERROR. Any isError
      // above zero is a server error. That value becomes errorCode, which onError switches on, for
      // example 11 for INVALID_TOKEN.
      errorCode = jsonObject.getInt( ServiceHelper.GenericJSON.IS_ERROR );
      errorMsg = jsonObject.getString( ServiceHelper.GenericJSON.ERROR_MSG );
      if( errorCode > 0 )
      {
        errorException = new IllegalStateException( "server returned with error code" );
        isError = true;
      }

      //Encourage GC just once before large block of work.
      HelperUtils.causeGC();

      // The subclass hook runs only after a clean response and only if the task was not cancelled.
      if( ! isError && ! isCancelled() )
      {
        handleServerResponseInBackground( serverResponse );
      }

    }
    catch( JSONException e )
    {
      //set some error code
      errorCode = ServiceHelper.GenericErrorCodes.JSON_ERROR;
      errorMsg = context.getResources().getString( R.string.app_e_invalid_response );
      errorException = e;
      isError = true;
    }
    catch( IOException e )
    {
      //set some error code
      errorCode = ServiceHelper.GenericErrorCodes.COMMUNICATION_ERROR;
      errorMsg = context.getResources().getString( R.string.app_e_communication );
      errorException = e;
      isError = true;
    }
    catch( Exception e )
    {
      errorCode = ServiceHelper.GenericErrorCodes.BAD_REQUEST;
      errorMsg = context.getResources().getString( R.string.app_e_unknown );
      errorException = e;
      isError = true;
    }
  }

  /**
   * override this to return the list params that might contain sensitive information and should be
   * hidden from logs.
   */
  public ArrayList<String> getSensitiveParams()
  {
    return new ArrayList<String>( 0 );
  }

  /**
   * Handles the response from the service, in the background thread.
   * See executeServiceCall() method.
   */
  public void handleServerResponseInBackground( String serverResponse )
  {
    //Intended to be overridden.
  }

  /**
   * This method is final, so subclasses react through postServiceExecute or onError. At most one
   * of them runs, and neither runs after cancellation.
   */
  @Override
  protected final void onPostExecute( Void result )
  {
    super.onPostExecute( result );
    if( ! isError && ! isCancelled() )
    {
      postServiceExecute( serverResponse );
    }
    if( isError && ! isCancelled() )
    {
      onError( errorCode, errorMsg, errorException );
    }
  }

  /**
   * Called prior to the service call being made.
   */
  public void preServiceExecute()
  {
    //Intended to be overridden.
  }

  /**
   * Called post service execution, when the service has been executed successfully
   *
   * @param result the response from the service (if not in error)
   */
  public abstract void postServiceExecute( String result );

  /**
   * Called after service execution, if there was an error. Can be overriden
   * by subclasses if needed.  Super.onError(errorCode, errorMsg, errorException)
   * should be called after the subclasses own error handling to ensure common error
   * handling code is always invoked.
   *
   * @param errorCode      the error code contained in the response
   * @param errorMsg       the error msg contained in the response
   * @param errorException the exception that caused the error, if it was not returned
   *                       by the server but generated by this class.
   * @return true - if the error was handled. false otherwise.
   */
  public boolean onError( int errorCode, String errorMsg, Exception errorException )
  {
    // Only the generic codes are handled here. Other server codes, such as DATABASE_ERROR (8),
    // return false and are left to the overriding subclass.
    boolean handledError = true;
    switch( errorCode )
    {
      case ServiceHelper.GenericErrorCodes.INVALID_TOKEN:
        Logger.log( TAG, errorMsg, errorException );
        if( context != null )
        {
          // The dialog and the session-expired broadcast both need a context, so with a null
          // context only the log entry happens.
          showDialog( context.getString( R.string.app_e_session_expired ) );
          Intent intent = new Intent( SilentDismissal.ACTION_SESSION_EXPIRED );
          LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }
        break;

      case ServiceHelper.GenericErrorCodes.JSON_ERROR:
      case ServiceHelper.GenericErrorCodes.COMMUNICATION_ERROR:
      case ServiceHelper.GenericErrorCodes.BAD_REQUEST:
        //In these cases, don't show the exception info as the user can't really do much about it
        Logger.log( TAG, errorMsg, errorException );
        showDialog( errorMsg );
        break;

      default:
        handledError = false;
        break;
    }
    return handledError;
  }

  /**
   * Override this to provide the params required as post params for the service call.
   *
   * @return A list of post parameters to be sent to the service for the service call.
   */
  public abstract List<NameValuePair> getPostParams();

  private void appendAppMetaData( List<NameValuePair> postData )
  {
    // Added after the subclass parameters on every request, real or stubbed.
    postData.add( new BasicNameValuePair( META_SERVER_VERSION_KEY, String.valueOf( META_SERVER_VERSION ) ) );
  }

  protected void showDialog( String msg )
  {
    // A message is shown only for an Activity context that is not finishing. Otherwise it is
    // dropped without any toast.
    if( context instanceof Activity )
    {
      Activity theActivity = (Activity) context;

      if( ! theActivity.isFinishing() && ! theActivity.isRestricted() )
      {
        try
        {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( context );
          dialogBuilder.setIcon( android.R.drawable.ic_dialog_alert );
          dialogBuilder.setPositiveButton( android.R.string.ok, null );

          SpannableString spannableString = new SpannableString( msg );//Make the Links Clickable
          Linkify.addLinks( spannableString, Linkify.ALL );
          dialogBuilder.setMessage( spannableString );

          AlertDialog alertDialog = dialogBuilder.create();
          alertDialog.show();

          TextView textView = (TextView) alertDialog.findViewById( android.R.id.message );
          // The message view is looked up only after show(), and LinkMovementMethod is what makes
          // the linkified spans respond to taps.
          textView.setMovementMethod( LinkMovementMethod.getInstance() );
        }
        catch( Exception e )
        {
          //can happen if UI is not available at the time.
          Toast.makeText( context, msg, Toast.LENGTH_LONG ).show();
        }
      }
    }
  }

  /**
   * Returns the base serverURL built from the school code and domain stored in preferences.
   *
   * @param context context used to read the preferences
   * @return the base server URL
   */
  private String getBaseUrl( Context context )
  {
    return getSilentDismissalUrl( getSchoolCode( context, DEFAULT_SCHOOL_CODE ), getSchoolDomain( context, DEFAULT_SCHOOL_DOMAIN ) );
  }

  /**
   * Updates  the base serverURL in preferences.
   *
   * @param context
   * @throws MalformedURLException if updating the domain resulted in
   *                               a malformed URL.
   */
  public static void updateBaseURL( Context context, String schoolCode, String schoolDomain ) throws MalformedURLException
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
    SharedPreferences.Editor preferencesEditor = preferences.edit();

    // A null argument falls back to its default. The URL is checked before anything is written, so
    // a MalformedURLException leaves the stored values unchanged.
    String finalSchoolCode = schoolCode != null ? schoolCode : DEFAULT_SCHOOL_CODE;
    String finalDomain = schoolDomain != null ? schoolDomain : DEFAULT_SCHOOL_DOMAIN;
    String url = getSilentDismissalUrl( finalSchoolCode, finalDomain );
    new URL( url ); // to validate that this set a valid URL.

    preferencesEditor.putString( PREF_SCHOOL_CODE, finalSchoolCode );
    preferencesEditor.putString( PREF_DOMAIN, finalDomain );
    preferencesEditor.commit();
  }

  private static String getSilentDismissalUrl( String schoolCode, String domain )
  {
    return new StringBuilder( "https://" ).append( schoolCode ).append( "." ).append( domain ).append( ".com" ).toString();
  }

  public static String getSchoolCode( Context context, String schoolCodeDefault )
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
    return preferences.getString( PREF_SCHOOL_CODE, schoolCodeDefault );
  }

  public static String getSchoolDomain( Context context, String schoolDomainDefault )
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( context );
    return preferences.getString( PREF_DOMAIN, schoolDomainDefault );
  }

}
