/*
 * Holds the shared string keys and numeric codes for talking to the server. Each nested interface
 * pairs a script path with its POST parameter names and the keys of its JSON reply.
 * ServiceCallTask appends a SERVICE_URL to the base URL, reads the GenericJSON keys from every
 * reply, and switches on GenericErrorCodes to choose how an error is shown.
 */
package com.oblavik.silentdismissal.web;

public class ServiceHelper
{

  /**
   * ServiceCallTask reads IS_ERROR with getInt and ERROR_MSG with getString from every reply. A
   * reply missing either key becomes JSON_ERROR, and any isError above zero marks the call failed.
   */
  public interface GenericJSON
  {
    String IS_ERROR  = "isError";
    String ERROR_MSG = "errorMsg";
  }

  /**
   * The negative codes are set on the device, so they never clash with the server's positive
   * isError values. onError shows a dialog for the three negative codes and expires the session
   * for INVALID_TOKEN. It returns false for any other code, DATABASE_ERROR included.
   */
  public interface GenericErrorCodes
  {
    int JSON_ERROR         = -500;
    /**
     * Set for any IOException. HTTP 400, 403 and 404 are thrown as UnknownHostException, an
     * IOException subclass, so they end here too, as does a 500 status.
     */
    int COMMUNICATION_ERROR = -404;
    int BAD_REQUEST         = -400;
    int DATABASE_ERROR = 8;
    int INVALID_TOKEN = 11;
  }

  public interface NewAccount
  {
    String SERVICE_URL      = "parent_create_account.php";
    String SCHOOL_CODE      = "schoolcode";
    String DOMAIN           = "domain";
    String FIRST_NAME       = "fname";
    String LAST_NAME        = "lname";
    String STUDENT_REFERENCE = "studentref1";
    String STUDENT_CODE     = "studentref2";
    String USERNAME         = "uid";
    String PASSWORD1        = "pw1";
    String PASSWORD2        = "pw2";

    /**
     * Extending GenericJSON lets each reply interface offer isError and errorMsg beside its own
     * keys.
     */
    interface ResponseJSON extends GenericJSON
    {
      String TOKEN = "token";
    };
  }

  public interface SignIn
  {

    String SERVICE_URL = "parent_signin.php";
    String SCHOOL_CODE = "schoolcode";
    String USERNAME    = "uid";
    String PASSWORD    = "pw";

    interface ResponseJSON extends GenericJSON
    {
      String TOKEN      = "token";
      String FIRST_NAME = "fname";
      String LAST_NAME  = "lname";
    };
  }

  public interface ChangePassword
  {
    String SERVICE_URL     = "parent_change_password.php";
    String TOKEN            = "token";
    String PASSWORD         = "pw";
    String NEW_PASSWORD      = "pw1";
    String CONFIRM_PASSWORD = "pw2";

    interface ResponseJSON extends GenericJSON
    {
    };
  }

  public interface ChangeAccount
  {
    String SERVICE_URL = "parent_change_account.php";
    String TOKEN        = "token";
    String FIRST_NAME  = "fname";
    String LAST_NAME   = "lname";
    String USERNAME    = "uid";
    String PASSWORD    = "pw";

    interface ResponseJSON extends GenericJSON
    {
    };
  }

  public interface GetStudentsData
  {

    String SERVICE_URL  = "parent_get_student_data.php";
    String TOKEN         = "token";

    interface ResponseJSON extends GenericJSON
    {
      String ALLOWED_TO_SET_DISMISSAL_REASON = "setreason";
      String ALLOWED_TO_ENTER_DISMISSAL     = "enterdismissal";
      String HOUR_LIMIT                     = "hourlimit";
      String MINUTE_LIMIT                   = "minutelimit";

      interface Students
      {
        String NAMESPACE   = "students";
        String ID          = "sid";
        String FIRST_NAME  = "fname";
        String LAST_NAME   = "lname";
        String GRADE       = "grade";
        String CLASS       = "class";
        String STATUS      = "status";
        String CURRENT_OPTION = "currentoption";

        interface StudentOptions
        {
          String NAMESPACE = "studentoptions";
        };

      };//Closes Students

      interface Locations
      {
        String NAMESPACE   = "locations";
        String ID          = "lid";
        String NAME        = "location";
        String NORTH_LATITUDE = "nlat";
        String SOUTH_LATITUDE = "slat";
        String EAST_LONGITUDE = "elon";
        String WEST_LONGITUDE = "wlon";
      };
    };
  }

  public interface AddStudent
  {

    String SERVICE_URL      = "parent_add_student.php";
    String TOKEN             = "token";
    String STUDENT_REFERENCE = "studentref1";
    String STUDENT_CODE     = "studentref2";

    interface ResponseJSON extends GenericJSON
    {
    };
  }

  public interface RemoveStudent
  {

    String SERVICE_URL      = "parent_remove_student.php";
    String TOKEN             = "token";
    String STUDENT_REFERENCE = "studentref1";

    interface ResponseJSON extends GenericJSON
    {
    };
  }


  public interface SetExplicitDismissal
  {

    String SERVICE_URL = "parent_set_explicit.php";
    String TOKEN        = "token";
    String STUDENT_ID  = "studentid";
    String ALTERNATE_CAR_POOL_ID  = "altcarpoolid";
    String EXPLICIT_ID = "explicitid";

    interface ResponseJSON extends GenericJSON
    {
    };
  }


  public interface DismissStudent
  {
    String SERVICE_URL = "parent_dismiss_student.php";
    String TOKEN        = "token";
    String STUDENT_ID  = "studentid";
    String LOCATION_ID = "locationid";

    interface ResponseJSON extends GenericJSON
    {
    };

  }

}
