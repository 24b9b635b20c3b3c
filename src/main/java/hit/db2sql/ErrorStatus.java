package hit.db2sql;

/**
 *  Communication marker for server errors.
 */
public class ErrorStatus {

    boolean ok      = true;
    Exception error = null;

    /**
     *  Returns true is no error occured.
     */
    public boolean isOk() {
        return ok;
    }

    /**
     *  Sets an error
     */
    public void setError( Exception error ) {
        this.error = error;
        // Any call marks failure, even with a null error; nothing sets ok back.
        ok = false;
    }

}
