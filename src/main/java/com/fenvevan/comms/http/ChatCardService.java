/*
 * Fetches chat card data from a remote service over HTTP, caches card templates and downloaded
 * files, and stores card metadata through a content provider. One instance, obtained via with,
 * holds the application context and an in-memory template cache, while downloads share a static
 * per-URL future cache. The public list, preview and command methods pass through list or httpGet,
 * which binds a transport connection, builds the URL from the current account and hands the parsed
 * result to a callback. Template lookups go from memory to the database to an HTTP list call, and
 * their results arrive through futures completed on the UI thread.
 */
package com.fenvevan.comms.http;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.fenvevan.R;
import com.fenvevan.comms.Account;
import com.fenvevan.comms.TransportConnection;
import com.fenvevan.comms.json.ChatCardContainer;
import com.fenvevan.comms.json.ChatCardItem;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;
import com.fenvevan.util.LooperUtils;
import com.fenvevan.util.PhoneUtils;
import com.fenvevan.util.ThreadPool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class ChatCardService {
  private static final String VER = "1.1/";
  /**
   * Filled in baseUrl with user id, client version, country code, encoded locale and client id, in
   * that order; the command parameter is appended after it.
   */
  private static final String DEFAULT_PARM = "uid=%s&clientversion=%s&cc=%s&lang=%s&clientid=%s";
  private static final String COMMAND_PARM = "&cmd=%s";
  private static final String RESIZE_URL = "http://resize.api.example/resize?";
  private static final String RESIZE_PARM = "url=%s&w=%d&h=%d&q=%d";
  private static final String RESIZE_PARM_NO_QUALITY = "url=%s&w=%d&h=%d";
  /**
   * Passing this quality to buildResizeParm drops the q parameter; the three-argument resizeUrl
   * passes the literal -1, which equals it.
   */
  private static final int NO_QUALITY_VALUE = -1;

  public static final int MAX_QUALITY = 100;
  public static final int DEFAULT_QUALITY = 50;

  private static final String COMMAND_VALUE_LIST = "list";

  /**
   * Entries are removed when a download fails, so later calls for a URL get the same future while
   * it is running or done, and a failed URL is requested again.
   */
  private static Hashtable<String, SimpleFileUiFuture<Uri>> mTransfers = new Hashtable<String, SimpleFileUiFuture<Uri>>(); // global file future cache (for multiple requests for the same file)
  /**
   * Set on the first call to with and reused afterwards, so context arguments to later calls are
   * ignored.
   */
  private static ChatCardService INSTANCE;

  private Context mContext;
  /**
   * Maps a command string to its template; filled by the database and HTTP lookups and read by
   * getTemplate, so a command found once is not looked up again by this instance.
   */
  private Hashtable<String, ChatCardItem> templateCache = new Hashtable<String, ChatCardItem>();

  private ChatCardService(Context context) {
    // Keeping the application context means the long-lived instance does not hold on to whichever
    // Activity or other context was passed in.
    mContext = context.getApplicationContext();
  }

  /**
   * Creates the singleton factory instance.
   */
  public static ChatCardService with(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new ChatCardService(context);
    }
    return INSTANCE;
  }

  private ChatCardContainer parseChatCard(String json) {
    // parse the message
    Gson gson = new Gson();
    ChatCardContainer container = gson.fromJson(json, ChatCardContainer.class);

    // check for error message
    if ("error".equals(container.getType())) {
      // A reply whose type is "error" becomes an ErrorCardException carrying the server's text,
      // which showError later shows to the user unchanged.
      throw new ErrorCardException(container.getText() );
    }

    return container; // Ok
  }

  private void getTemplateCardFromDb(final Context context, final String command, final SimpleUiFuture<ChatCardItem> templateFuture) {
    // The query runs on the thread pool, off the caller's thread, and every outcome is reported
    // through templateFuture rather than returned.
    ThreadPool.getInstance().submit(new Runnable() {
      @Override
      public void run() {
        try {
          Cursor cursor = context.getContentResolver().query(
              UserContract.ChatCards.CONTENT_URI,
              Query.ChatCards.getProjection(),
              Query.ChatCards.COMMAND + "=?",
              new String[] {
                  command
              },
              null
          );

          try {
            // Only the first matching row is used, and it is cached under its own command value.
            if (cursor.moveToFirst()) {
              ChatCardItem chatCard = new ChatCardItem();
              chatCard.update(cursor);
              templateCache.put(chatCard.getCmd(), chatCard);

              templateFuture.completeOnUiThread(chatCard);
            } else {
              // When no row is stored, the lookup falls through to the HTTP list, which completes
              // the same future.
              getTemplateCardFromHttp(context, command, templateFuture);
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        } catch (Exception e) {
          // A failure in the query, in reading the row or in the HTTP hand-off completes the
          // future with the exception.
          templateFuture.completeOnUiThread(e);
        }
      }
    });
  }

  private void getTemplateCardFromHttp(final Context context, final String command, final SimpleUiFuture<ChatCardItem> templateFuture) {
    listAvailableCards(new ItemsListCallback() {
      @Override
      public void onCompleted(Exception e, AsyncHttpResponse source, ArrayList<ChatCardItem> result) {
        try {
          if (e != null) {
            // Rethrowing sends transport errors through the catch below, so the future gets the
            // exception.
            throw e;
          }
          if (result == null) {
            result = new ArrayList<ChatCardItem>();
          }
          for (ChatCardItem i : result) {
            // Every listed card is cached, not only the requested one, so later getTemplate calls
            // for other commands are served from memory.
            templateCache.put(i.getCmd(), i);
            if (command.equals(i.getCmd())) {
              templateFuture.completeOnUiThread(i);
            }
          }
          // Writes the listed cards to the database without touching the recents timestamp.
          update(context, result, false);

          if (!templateFuture.isDone()) {
            // The bare item has both its cmd and its name set to the command.
            ChatCardItem item = new ChatCardItem();
            item.setCmd(command);
            item.setName(command);
            templateFuture.completeOnUiThread(item);  // fall back to a bare template for the command
          }
        } catch (Exception ex) {
          templateFuture.completeOnUiThread(ex);
        }
      }
    });
  }

  public SimpleUiFuture<ChatCardItem> getTemplate(String command) {
    SimpleUiFuture<ChatCardItem> templateFuture = new SimpleUiFuture<ChatCardItem>();

    // check command is not null
    if (command == null) {
      // A null command is reported through the future instead of being thrown, so callers handle
      // it like any other failure.
      templateFuture.completeOnUiThread(new NullPointerException("command may not be null"));
    } else {

      // check if we have the command in the in memory cache
      ChatCardItem template = templateCache.get(command);

      if (template !=null) {
        templateFuture.completeOnUiThread(template);
      } else {
        // check the database for the command to see if the service was activated
        getTemplateCardFromDb(mContext, command, templateFuture);
      }
    }
    return templateFuture;
  }

  public SimpleFileUiFuture<Uri> getFile(final String url) {

    // A second call for a URL already in mTransfers returns that future, so both callers share one
    // download and its result.
    SimpleFileUiFuture<Uri> transfer = mTransfers.get(url);
    if (transfer == null) {
      final SimpleFileUiFuture<Uri> getFileFuture = new SimpleFileUiFuture<Uri>();
      // The future is registered before the request starts, so a call that arrives during the
      // download finds it.
      mTransfers.put(url, getFileFuture);

      try {

        String fileName = FileUtils.getMediaPath(FileUtils.getFileNameFromUrl(url));

        AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(url), "GET");
        AsyncHttpClient.getDefaultInstance().executeFile(request, fileName,
            new AsyncHttpClient.FileCallback() {
              @Override
              public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, File file) {
                try {
                  LogUtils.i("GET response: " + url + (e != null ? "Error: " + e.toString() : ""));

                  if (e != null) {
                    throw e;
                  }

                  getFileFuture.completeOnUiThread(Uri.fromFile(file));

                } catch (Exception e1) {
                  // On failure, any partly written file is deleted and the URL is dropped from
                  // mTransfers, so a later call starts a fresh download.
                  if (file != null) {
                    file.delete();
                  }
                  mTransfers.remove(url);
                  getFileFuture.completeOnUiThread(e1);
                }
              }
              @Override
              public void onProgress(final AsyncHttpResponse response, long downloaded, long total) {
                // Progress is forwarded to the future, which updates its progress bar if one is
                // attached.
                getFileFuture.progress(downloaded, total);
                super.onProgress(response, downloaded, total);
              }
            });

      } catch (Exception e1) {
        // Setup failures still reach the caller through the future, which is dropped from the
        // cache for this URL.
        mTransfers.remove(url);
        getFileFuture.completeOnUiThread(e1);
      }

      transfer = getFileFuture;
    }


    return transfer;
  }

  public void listAvailableCards(ItemsListCallback callback) {
    list(listUrl(), callback);
  }

  public void preview(String command, String searchText, ItemsListCallback callback) {
    // The command and the search text are joined with one space before encoding; for example "gif"
    // and "cats" give "&cmd=gif%20cats".
    list(commandUrl(command + " " + searchText), callback);
  }

  public void command(String cmdValue, CommandCallback callback) {
    String commandUrl = commandUrl(cmdValue);

    // The raw reply is parsed into a container; an error-type reply reaches the callback as an
    // ErrorCardException with a null result.
    httpGet(commandUrl, new Function<String, ChatCardContainer>() {
      @Override
      public ChatCardContainer apply(String response) {
        return parseChatCard(response);
      }
    }, callback);
  }


  /* Generic list method */
  private void list(String url, ItemsListCallback callback) {

    httpGet(url, new Function<String, ArrayList<ChatCardItem>>() {
      @Override
      public ArrayList<ChatCardItem> apply(String response) {
        ChatCardContainer container = parseChatCard(response);
        ArrayList<ChatCardItem> items;
        // Any type beginning with "list" is treated as a list, and its items get a back reference
        // to their container. Other types yield an empty list, while a list type with no items
        // yields null.
        if (container.getType().startsWith(COMMAND_VALUE_LIST)) {
          if ( container.getItems() != null ) {
            // put a reference to the container in each item
            for (ChatCardItem item : container.getItems()) {
              item.setContainer(container);
            }
          }
          items = container.getItems();
        } else {
          items = new ArrayList<ChatCardItem>();
        }
        return items;
      }
    }, callback);
  }

  /**
   * Nothing is sent until the transport service connects, because the base URL needs the current
   * account from that connection.
   */
  private <Result> void httpGet(final String commandUrl, final Function<String, Result> transformResult, final AsyncHttpClient.RequestCallbackBase callback) {

    TransportConnection conn = new TransportConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // The final URL is the account's base URL, then
        // "1.1/?uid=...&clientversion=...&cc=...&lang=...&clientid=...", then the command part,
        // such as "&cmd=list".
        String url = baseUrl(getCurrentAccount()) + commandUrl;

        LogUtils.i("GET " + url);
        AsyncHttpRequest request = new AsyncHttpRequest(Uri.parse(url), "GET");

        AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
          @Override
          public void onCompleted(Exception e, AsyncHttpResponse response, String result) {
            try {
              LogUtils.i("GET result=" + result);

              /*
               * Parse response and invoke callback
               */
              if (e != null) {
                // Rethrowing routes request errors to the catch below, so the callback sees the
                // exception with a null result.
                throw e;
              }

              // transformResult runs here; a parse failure or an error-type reply is caught below
              // and reported the same way as a transport error.
              callback.onCompleted(e, response, transformResult.apply(result));

            } catch (Exception e1) {
              try {
                callback.onCompleted(e1, response, null);
              } catch (Exception e2) {
                // An exception thrown by the callback while it handles an error is only logged.
                LogUtils.e(e2);
              }
            } finally {
              // unbind on the UI thread
              LooperUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Runs after every completion, success or failure, and releases the binding made
                  // in httpGet.
                  unbind(ChatCardService.this.mContext);
                }
              });
            }
          }
        });
      }
    };

    // Binding starts the flow, and onServiceConnected above sends the request.
    conn.bind(mContext);
  }

  /* Update the database */
  public void update(Context context, ChatCardItem card) {
    ArrayList<ChatCardItem> list = new ArrayList<ChatCardItem>();
    list.add(card);
    // A single-card update also stamps last_added_to_recents with the current time.
    update(context, list, true );
  }

  public void update(Context context, ArrayList<ChatCardItem> cards, boolean updateRecent) {
    try {
      ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
      ContentProviderOperation.Builder builder;

      // Each card becomes an update of the row whose command matches card.getCmd(); no rows are
      // inserted, so a card with no stored row changes nothing.
      for ( ChatCardItem card : cards) {
        // update the card
        builder = ContentProviderOperation.newUpdate( UserContract.ChatCards.CONTENT_URI );
        builder.withValue("name", card.getName());
        builder.withValue("description", card.getDescription());
        builder.withValue("hint", card.getHint() );
        builder.withValue("thumbnail", card.getThumbnail() );
        // Booleans are stored as 1 or 0.
        builder.withValue("expect_params", card.isExpectparams() ? 1 : 0 );
        builder.withValue("expect_search", card.isSearch() ? 1 : 0 );

        if ( updateRecent ) {
          builder.withValue("last_added_to_recents", System.currentTimeMillis());
        }
        builder.withSelection("command=?", new String[]{card.getCmd() });
        operations.add( builder.build() );
      }

      // An empty list skips the batch call.
      if ( operations.size() > 0) {
        // All updates go to the provider authority named here in a single batch.
        context.getContentResolver().applyBatch("com.fenvevan.android.user", operations);
      }

    } catch (Exception e) {
      // Failures are logged, not thrown, so callers get no sign that the write failed.
      LogUtils.e(e);
    }
  }


  public static void showError(final Activity activity, final Exception e) {
    showError(activity, e, null);
  }

  public static void showError(final Activity activity, final Exception e, final Toast toast) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A toast passed in by the caller is reused and its text replaced; otherwise a new long
        // toast is made with empty text, which is set below.
        Toast toast0 = toast != null ? toast : Toast.makeText(activity, "", Toast.LENGTH_LONG);
        // Server error cards show their own text; any other exception is logged and replaced by a
        // generic message.
        if (e instanceof ErrorCardException) {
          toast0.setText(e.getMessage());
        } else {
          LogUtils.e(e);
          toast0.setText(R.string.http_operation_failed);
        }
        toast0.show();
      }
    });
  }

  /******************************************************************************************************************************
   * Image Resizing methods
   ******************************************************************************************************************************/
  private String buildResizeParm(String url, int width, int height, int quality) {
    // Example: url "a b" with 100 and 50 and quality -1 gives "url=a%20b&w=100&h=50"; with quality
    // 80 it gives the same plus "&q=80".
    if (quality == NO_QUALITY_VALUE) {
      return String.format(RESIZE_PARM_NO_QUALITY, Uri.encode(url), width, height);
    } else {
      return String.format(RESIZE_PARM, Uri.encode(url), width, height, quality);
    }
  }

  /* Build the DotBot request */
  private String commandUrl(String commandRequest) {
    // Produces the query fragment appended to baseUrl; for example "list" gives "&cmd=list".
    return String.format(COMMAND_PARM, Uri.encode(commandRequest));
  }

  private String baseUrl(Account account) {
    // Only the locale is URL-encoded here, while the user id and country code are inserted as the
    // account returns them.
    return account.getDotbotUrl() + VER + "?" + String.format(DEFAULT_PARM, account.getUserId(), "7.4.0", account.getCountryCode(), Uri.encode(PhoneUtils.getLocale()), mContext.getString(R.string.clientid));
  }

  /******************************************************************************************************************************
   * Public methods
   ******************************************************************************************************************************/
  public String listUrl() {
    return commandUrl(COMMAND_VALUE_LIST);
  }

  public String resizeUrl(String url, int width, int height) {
    // -1 equals NO_QUALITY_VALUE, so the resize URL carries no quality parameter.
    return resizeUrl(url, width, height, -1);
  }
  public String resizeUrl(String url, int width, int height, int quality) {
    return RESIZE_URL + buildResizeParm(url, width, height, quality);
  }

  /******************************************************************************************************************************
   * Inner Classes
   ******************************************************************************************************************************/

  public static class ErrorCardException extends RuntimeException {
    /**
     * It is unchecked, so it can be thrown from Function.apply and parseChatCard without a throws
     * clause.
     */
    public ErrorCardException(String message) {
      super(message);
    }
  }

  /**
   * Each completion is posted to the UI thread, so setComplete and the future's callbacks run
   * there, while callers may complete from any thread.
   */
  public static class SimpleUiFuture<T> extends SimpleFuture<T> {

    /**
     * Chosen when the argument's static type is not Exception; the value is cast to T without a
     * check.
     */
    @SuppressWarnings("unchecked")
    protected void completeOnUiThread(final Object obj) {
      LooperUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setComplete((T) obj);
        }
      });
    }
    /**
     * Chosen for arguments typed as Exception, which complete the future with an error.
     */
    protected void completeOnUiThread(final Exception e) {
      LooperUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setComplete(e);
        }
      });
    }
  }

  public static class SimpleFileUiFuture<T> extends SimpleUiFuture<T> {

    /**
     * Held weakly, so the future does not keep a discarded view alive; it may read as null at any
     * time.
     */
    private WeakReference<ProgressBar> mProgressBarRef;

    /**
     * Returns this, so it can be chained onto getFile(url).
     */
    public final SimpleFileUiFuture<T> setProgressBar(ProgressBar progressBar) {
      mProgressBarRef = new WeakReference<ProgressBar>(progressBar); // use a weak reference to prevent memory leaks
      return this;
    }

    public final ProgressBar getProgressBar() {
      return mProgressBarRef != null ? mProgressBarRef.get() : null;
    }

    private void progress(final long downloaded, final long total) {
      // Skips posting when no bar is attached; the bar is fetched again on the UI thread because
      // it may have been cleared in between.
      if (getProgressBar() != null) {
        LooperUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ProgressBar progressBar = getProgressBar();
            if (progressBar != null) {
              // Example: 512 of 2048 bytes gives 0.25 * 100, so 25.
              int percent = (int) (downloaded / (float) total * 100.0f);
              progressBar.setProgress(percent);
            }
          }
        });
      }
    }
  }

  /**
   * Used by httpGet to turn the response body into the callback's result type.
   */
  private static interface Function<Input, Result> {
    public Result apply(Input input);
  }

  /**
   * Fixes the callback result type to a parsed container, as used by command.
   */
  public static abstract class CommandCallback extends AsyncHttpClient.RequestCallbackBase<ChatCardContainer> {}

  /**
   * Fixes the callback result type to a card list, as used by list, preview and
   * listAvailableCards.
   */
  public static abstract class ItemsListCallback extends AsyncHttpClient.RequestCallbackBase<ArrayList<ChatCardItem>> {}

}
