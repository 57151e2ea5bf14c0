package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jnlcom.FFANewHorizons.R;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.mibkit.events.DecompressEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadServiceClient;
import com.alvavex.svenbenny.mibkit.services.download.DownloadTask;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.serviceplus.LibraryCallback;
import com.alvavex.svenbenny.serviceplus.LibraryUpdater;
import com.alvavex.svenbenny.serviceplus.RequestCallback;
import com.alvavex.svenbenny.serviceplus.ServiceBinder;
import com.alvavex.svenbenny.serviceplus.SubscriptionsCallback;
import com.alvavex.svenbenny.serviceplus.pojos.Library;
import com.alvavex.svenbenny.store.BillingManager;
import com.alvavex.svenbenny.store.ProductSku;
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent;
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/** Issue 관리자 */
public class IssueManager {
	static final String TAG = IssueManager.class.getSimpleName();

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile IssueManager instance;

	ServiceBinder servicePlus;
	Context context;
	/**
	 * On every loaded library, expired issues are removed first, then each product's download
	 * state is checked against disk, and the list is refreshed once at the end.
	 */
	final LibraryCallback serviceListener=new LibraryCallback() {
		@Override
		public final void onLibrary(final Library library) {
            new LibraryUpdater(servicePlus.service).onLibrary(library);
            removeExpiredProducts(library);
            for (ProductInfo info : products) {
                refreshDownloadState(info);
            }
            products.refresh();
		}

		@Override
		public void onError(String result) {
		}

		@Override
		public void onFinished() {
		}
	};
	/**
	 * The messenger is non-null only between connect and disconnect of the MIB service.
	 */
	ServiceConnection mibConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,final IBinder service) {
			messenger = new Messenger(service);
			connected = true;
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			messenger = null;
			connected = false;
		}
	};

	boolean connected;
	boolean downloadEnabled;
	/** MIB 다운로드 서비스 클라이언트 */
	DownloadServiceClient downloader;
	/** 다운로드 중인 제품의 콜백 */
	final ProductAdapter pendingDownloads = new ProductAdapter();
	/** MIB 서비스로 메시지를 보내는 메신저 */
	public Messenger messenger;
	final Messenger replyMessenger;
	/**
	 * servicePlus must be assigned before init() runs, because init() and everything it calls read
	 * servicePlus.service.
	 */
	ServiceConnection fulfillmentConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,final IBinder service) {
			servicePlus = (ServiceBinder) service;
			initialized = true;
			init();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			servicePlus = null;
		}
	};
	boolean initialized;

	public final ProductCollection products;


    /** 앱 다운로드를 관련한 이벤트 콜백 */
    private LongSparseArray<DownloadProgressCallback> callbacks;

	/** Background executor */
	final Executor executor;

	final SubscriptionsCallback subscriptionsCallback;
	final RequestCallback updateCallback;
	final RequestCallback syncCallback;

    /**
     * Removes downloaded issues whose expiry date has passed and shows how many were removed.
     *
     * @param library the library holding the expired products
     */
    private void removeExpiredProducts(Library library) {
        if (library != null && library.getExpiredProducts() != null) {
            int removedCount = 0;
            for (Long expiredId : library.getExpiredProducts()) {
                long productId = expiredId;
                // This is the same folder startDownload writes to: issuesPath followed directly by
                // the product id.
                File file = new File(servicePlus.service.issuesPath + String.valueOf(productId));
                // Only issues still on disk are counted; an expired id with no folder is skipped.
                if (file.exists()) {
                    long expiryTime;
                    long now;
                    try {
                        String expiryDate = library.getExpiredProductExpiryDate(productId);
                        // The pattern has a literal 'Z', so the zone is forced to UTC below;
                        // otherwise the device zone would shift the expiry time.
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        expiryTime = format.parse(expiryDate).getTime();
                        now = System.currentTimeMillis();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable expiry date leaves that issue in place and moves on to
                        // the next id.
                        continue;
                    }
                    // The issue is removed only once its expiry moment is strictly in the past.
                    if (expiryTime - now < 0L) {
                        SharedPreferences sp = context.getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment",
                                Context.MODE_PRIVATE);
                        // Forget the last opened issue if it is the one being removed
                        if (file.getAbsolutePath().equals(sp.getString("issue", null))) {
                            sp.edit().remove("issue").apply();
                        }
                        // Sets the type 0 entry, when listed, to status 0 before its files go.
                        ProductInfo expired = products.find(productId, 0);
                        if (expired != null) {
                            expired.setStatus(0);
                        }
                        // Sends message code 4 with the issue path to the MIB service, while it is
                        // connected, before the folder is handled; a RemoteException is ignored and
                        // removal continues.
                        Message message = Message.obtain(null, 4);
                        Bundle bundle = new Bundle();
                        bundle.putString("favoriteName", servicePlus.service.issuesPath + String.valueOf(productId));
                        message.setData(bundle);
                        try {
                            if (messenger != null) {
                                messenger.send(message);
                            }
                        } catch (RemoteException e) {
                        }
                        FileUtils.deleteQuietly(file);
                        removedCount++;
                    }
                }
            }
            // One toast per pass. Exactly 1 removed gives the singular text. 3 removed gives the
            // plural format filled with 3. With 0 removed, no toast is shown.
            if (removedCount > 0) {
                String text = removedCount == 1
                        ? context.getResources().getString(R.string.expired_issues_dialog_message_sing)
                        : String.format(context.getResources().getString(R.string.expired_issues_dialog_message_plur),
                        Integer.valueOf(removedCount));
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Brings the status of a product that was downloading in line with its files and running download.
     *
     * @param info product to check
     */
    private void refreshDownloadState(ProductInfo info) {
        // Only products with status 2 or 3 are touched.
        if (info.status == 2 || info.status == 3) {
            String path = info.path;
            if (path != null) {
                // Complete files win: status becomes 4 and the service records the product as
                // downloaded with its version.
                if (MIBDownloadService.isDownloaded(path)) {
                    info.setStatus(4);
                    servicePlus.service.markDownloaded(info.productId, info.version, null);
                } else if (info.status == 2 && MIBDownloadService.isPartiallyDownloaded(path)) {
                    info.setStatus(3);
                }
                // Without a bound download service, the status from the file checks above stands.
                if (downloader != null) {
                    String url = info.downloadUrl;
                    // A task still known for this URL gets this product's callback reattached, so
                    // progress keeps reaching it.
                    if (url != null && downloader.service.tasks.get(url) != null) {
                        if (info.status == 2 && MIBDownloadService.isPartiallyDownloaded(path)) {
                            info.setStatus(3);
                        }
                        downloader.service.setCallback(info.downloadUrl, getDownloadCallback(info));
                    } else {
                        // With no task, the status becomes 99 unless the files are complete, in
                        // which case it is 4. This overrides a 3 set above.
                        info.setStatus(!MIBDownloadService.isDownloaded(path) ? 99 : 4);
                    }
                }
            }
        }
    }

    /**
     * Loads the library and adds imported and downloaded issues found on the file system.
     */
    private void init() {
        Log.e(TAG, "init() called with: ");
        // Fetches with listening on; serviceListener handles the result.
        servicePlus.service.fetchLibrary(serviceListener, true);
        File[] files = listIssueFiles();
        ArrayList<ProductInfo> imported;
        // Only numeric issue folders (see listIssueFiles) that hold an export.xml file count as
        // imported.
        if (files != null && files.length > 0) {
            imported = new ArrayList<>();
            for (File file : files) {
                File exportFile = new File(file.getAbsolutePath() + File.separator + "export.xml");
                if (exportFile.exists() && exportFile.isFile()) {
                    imported.add(new ProductInfo(file, context));
                }
            }
        } else {
            imported = null;
        }
        // Imported issues are added first, so getDownloadedProducts can find them by id or path
        // instead of building new ProductInfo objects.
        if (imported != null && !imported.isEmpty()) {
            products.addProducts(imported);
        }
        Collection<ProductInfo> downloaded = getDownloadedProducts();
        if (downloaded != null && !downloaded.isEmpty()) {
            products.addProducts(downloaded);
        }
        // Fulfillment is synced only if billing is already ready; otherwise this step is skipped.
        if (BillingLifecycleManager.getInstance().isBillingReady()) {
            BillingLifecycleManager.getInstance().syncFulfillment();
        }
    }

    private IssueManager() {
        // IssueManager 객체는 인스턴스화 될때 이벤트버스를 등록하여야 한다.
        EventBus.getDefault().register(this);
        // Replies from the MIB service are handled by IncomingMessageHandler bound to this
        // instance.
        replyMessenger = new Messenger(new IncomingMessageHandler(this));
        products = new ProductCollection();
        callbacks=new LongSparseArray<>();
        // A single thread, so submitted tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        subscriptionsCallback = new SubscriptionsCallback() {
            @Override
            public void onFinished() {
                products.refresh();
            }
        };
        // When an update finishes, setListening(false) fetches the library again with listening
        // off.
        updateCallback = new RequestCallback() {
            @Override
            public void onFinished() {
                setListening(false);
            }
        };
        syncCallback = new RequestCallback() {
            @Override
            public void onFinished() {
                products.refresh();
            }
        };
    }

    /**
     * Marks all issues as not purchased, clears the product list and refreshes it. The previous
     * session's library is dropped, so that only the next library's entitlements own issues.
     */
    public final void reset() {
        // Only type 0 entries lose their purchased flag, and this happens before the list is
        // emptied.
        for (final ProductInfo info : products) {
            if (info.productType == 0) {
                info.setPurchased(false);
            }
        }
        ProductCollection collection = products;
        // The emptiness check is done outside the lock; the clear itself is done under
        // collection.lock.
        if (!collection.items.isEmpty()) {
            synchronized (collection.lock) {
                collection.items.clear();
            }
        }
        if (servicePlus != null) {
            servicePlus.service.library = null;
        }
        products.refresh();
    }

    /**
     * Gets the singleton instance of IssueManager
     *
     * @return a instance of IssueManager
     */
    public static IssueManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (IssueManager.class) {
                if (null == instance) {
                    instance = new IssueManager();
                }
            }
        }
        return instance;
    }

	/**
	 * Returns a new list of the type 1 products; the list is empty, never null, when there are
	 * none.
	 */
	public final List<ProductInfo> getOwnedProducts() {
		List<ProductInfo> results=new ArrayList<>();
		for (final ProductInfo info:products) {
			if (info.productType==1) {
				results.add(info);
			}
		}
		return results;
	}

	/**
	 * Returns null when the service is unbound, the library is not loaded yet, or there is no
	 * featured content; find may also return null.
	 */
	public final ProductInfo getFeaturedProduct() {
		if (servicePlus==null) {
			return null;
		}
		Library library=servicePlus.service.library;
		if (library==null) {
			return null;
		}
        return library.hasFeaturedContent()
                ? products.find(library.getFeaturedContentId(), ProductInfo.parseType(library.getFeaturedContentType()))
                : null;
	}

    /**
     * Event subscriber : ISSUE의 G 뱃지를 사용하였음을 확인하는 이벤트
     * @param event 이벤트 객체
     */
    public void onEvent(RemoveBadgeEvent event) {
        // Marks this product's badge as seen and lowers the count, never below 0. A repeated event
        // for the same product lowers it again.
        SharedPreferences sp = context.getSharedPreferences("Badge New", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(String.valueOf(event.product.productId), false);
        int badgeCount = sp.getInt("Badge Count", 0);
        if (badgeCount > 0) {
            badgeCount--;
            editor.putInt("Badge Count", badgeCount);
        }
        editor.apply();
    }

    /**
     * Event subscriber: PurchaseProductEvent의 제품을 구매한다.
     *
     * @param event An event to subscribe
     */
    public void onEventMainThread(PurchaseProductEvent event) {
        // An event without a product is ignored.
        if (event.mProduct!=null) {
            BillingLifecycleManager billing = BillingLifecycleManager.getInstance();
            ProductInfo requested = event.mProduct;
            // Result 0 refreshes the list. Any other result is reposted as a ProductPurchasedEvent
            // with result 99.
            PurchaseCallback callback = new PurchaseCallback() {
                @Override
                public void onResult(int result, final ProductInfo product) {
                    if (result==0) {
                        // 결제 성공했을 때
                        products.refresh();
                    } else {
                        EventBus.getDefault().post(new ProductPurchasedEvent(product, 99));
                    }
                }
            };
            // When billing is not ready, the failure is reported at once without contacting the
            // store.
            if (!billing.isBillingReady()) {
                callback.onResult(99, requested);
            } else {
                ProductSku productSku = new ProductSku(requested.sku, requested.productType);
                BillingManager.purchase(billing.activity, productSku,
                        new PurchaseRequestListener(billing, requested, callback));
            }
        }
    }

    /**
     * Event subscriber: ProductPurchasedEvent가 발생했을 때 열린 ProductInfo를 구매했으면 처리한다.
     *
     * @param event An event to subscribe
     */
    public void onEventMainThread(ProductPurchasedEvent event) {
        // Only result 1 acts. For type 1 the library is fetched again without listening. For type
        // 0 the local entry is marked purchased.
        if (event.mProduct != null && event.mResult == 1) {
            if (event.mProduct.productType == 1) {
                servicePlus.service.fetchLibrary(serviceListener, false);
            }
            if (event.mProduct.productType == 0) {
                final ProductInfo productInfo = products.find(event.mProduct.productId, event.mProduct.productType);
                if (productInfo!=null) {
                    productInfo.setPurchased(true);
                }
            }
        }
    }

	/**
	 * Event bus subscriber: An event to subscribe after decompression on MIB service
	 *
	 * @param event
	 */
	public void onEvent(DecompressEvent event) {
		// Takes the file name without its last four characters, then cuts from the last '-'. For
		// example, "/issues/1234-2.mib" gives "1234-2", then "1234".
		String issueNumber = event.mMIBPath.substring(
				event.mMIBPath.lastIndexOf(File.separator) + 1, event.mMIBPath.length() - 4);
		final int indexName = issueNumber.lastIndexOf("-");
		if (indexName != -1) {
			issueNumber = issueNumber.substring(0, indexName);
		}
		long id;
		try {
			// A name that is not a number, or is out of range for long, ignores the event.
			id = Long.valueOf(issueNumber);
		} catch (final NumberFormatException e) {
			return;
		}
		ProductInfo info = products.find(id, 0);
		// An issue not in the list, such as an import, is followed only once an import is done.
		if (info == null && !(event.isDone && event.getClass().equals(ImportWizardDecompressEvent.class))) {
			return;
		}
		// A started event sets status 5 and the initial progress, and records where the issue is
		// unpacked.
		if (event.isStarted) {
			info.setStatus(5);
	        info.setProgress(event.mProgress, event.mNumOfEntries);
            info.path = event.mDecompressPath;
        } else if (event.isDone) {
            // A finished event is handled only for a digits-only name or a DecompressEvent
            // subclass.
            if (TextUtils.isDigitsOnly(issueNumber)
                    || !event.getClass().equals(DecompressEvent.class)) {
                // An import wizard event adds a new ProductInfo built from the unpacked folder and
                // uses it in place of the looked-up entry.
                if (event.getClass().equals(ImportWizardDecompressEvent.class)) {
                    info = new ProductInfo(new File(event.mDecompressPath), context);
                    products.add(info);
                }
                // The status becomes 4 on success and 99 on failure.
                info.setStatus(event.result ? 4 : 99);
                products.refresh();
            }

		} else {
	        info.setProgress(event.mProgress, event.mNumOfEntries);
	    }
    }

	/**
	 * Event Bus subscriber: after receiving an event to load new downloaded issue
	 * @param event The message for loading new downloaded MIB
	 */
	public void onEvent(LoadNewMIBEvent event) {
		// The key is the name after the last separator, for example "/a/b/1234" gives "1234". That
		// entry is dropped from UnreadIssues.
		final String fileName = event.mMIBPath.substring(event.mMIBPath
				.lastIndexOf(File.separator) + 1);
        final SharedPreferences.Editor editor = context.getSharedPreferences("UnreadIssues", Context.MODE_PRIVATE)
				.edit();
		editor.remove(fileName);
		editor.apply();
	}

    /**
	 * Lists downloaded issue files on the file system
	 *
	 * @return list of downloaded issues
	 */
	final File[] listIssueFiles() {
		// Returns only entries named with digits alone, such as "1234" but not "1234.tmp". Returns
		// null if the directory is missing or cannot be listed.
		final File file=new File(servicePlus.service.issuesPath);
		if (file.exists() && file.isDirectory()) {
			return file.listFiles(new FileFilter() {
				@Override
				public final boolean accept(final File pathname) {
					return pathname.getName().matches("[0-9]+");
				}
			});
		}
		return null;
	}

	/**
	 * Gets an array of downloaded issue information
	 *
	 * @return a array of downloaded issue information
	 */
	public final Collection<ProductInfo> getDownloadedProducts() {
		// Returns null when there is no issues directory, otherwise a list that may be empty.
		final File[] files=listIssueFiles();
		ArrayList<ProductInfo> downloadedProducts=null;
		if (files!=null) {
			downloadedProducts=new ArrayList<ProductInfo>(files.length);
			for (final File file:files) {
				ProductInfo info=null;
				try {
					// The names are digits only, but more digits than a long holds throws here;
					// those fall back to the path lookup.
					long productId=Long.valueOf(file.getName());
					info=products.find(productId, 0);
				} catch (NumberFormatException e) {
					Logger.e(TAG,e.toString());
				}
				if (info==null) {
					// Not found by id: look it up by path
					info=products.findByPath(file.getAbsolutePath());
					if (info==null) {
                        info = new ProductInfo(file,context);
                    }
				}
				// A product is included only when its files are complete.
				if (MIBDownloadService.isDownloaded(info.path)) {
					downloadedProducts.add(info);
				}
			}
		}
		return downloadedProducts;
	}

	/**
	 * Issue 목록을 필터한다.
	 */
	public final void filter(CharSequence constraint) {
		products.getFilter().filter(constraint);
	}

    /**
     * Starts download for a issue represented this id
     *
     * @param productId Unique identifier for a product informaiton controlled by IssueManager
     */
    public final void startDownloadById(final long productId) {
        // Ids of 0 or below are ignored. Every entry with a matching id is started, whatever its
        // type.
        if (productId <= 0) {
            return;
        }
        for (final ProductInfo info : products) {
            if (info.productId == productId) {
                startDownload(info);
            }
        }
    }

	/**
	 * Starts download for a issue represented by {@link ProductInfo}
	 *
	 * @param info product information to download
	 */
	public final void startDownload(final ProductInfo info) {
		// Does nothing while the download service is unbound (downloadEnabled false) or the
		// product is download-locked.
		if (downloadEnabled && !info.downloadLocked) {
			pendingDownloads.callbacks.put(info.downloadUrl,new ProductDownloadCallback(pendingDownloads,info));
			// The session token, when present, is added as a query parameter, for example url +
			// "?session_token=abc".
			final String downloadURL=info.downloadUrl+(servicePlus.service.sessionToken!=null ? "?session_token="+
						servicePlus.service.sessionToken : "");
            // mibkit lib 사용 ISSUE다운로드
            downloader.download(downloadURL,servicePlus.service.userAgent,servicePlus.service.issuesPath+info.productId , getDownloadCallback(info));
			// Status 2 is set after the download has been handed to the downloader.
			info.setStatus(2);
		}
	}

	/**
	 * Stops the download of a {@link ProductInfo} and deletes its files
	 *
	 * @param info product information to stop downloading
	 */
	public final void cancelDownload(final ProductInfo info) {
		if (info != null) {
            // A running task that is not yet cancelled is stopped with code 6. The status is set
            // to 1 whether or not a task existed.
            DownloadTask task = downloader.service.tasks.get(info.downloadUrl);
            if (task != null && !task.isCancelled()) {
                task.cancel(true, 6);
            }
            FileUtils.deleteQuietly(new File(info.path));
			info.setStatus(1);
		}
	}

    /**
     * 주어진 {@link ProductInfo} 의 다운로드 상태리스너를 얻는다
     * @param info 다운로드 상태리스너 얻을 제품
     * @return DownloadProgressCallback
     */
    final DownloadProgressCallback getDownloadCallback(ProductInfo info) {
        // One callback per product id, reused on every call, so a reattached download reports to
        // the same object.
        DownloadProgressCallback callback=callbacks.get(info.productId);
        if (callback==null) {
            callback=new DownloadProgressCallback(this, info.productId);
            callbacks.put(info.productId,callback);
        }
        return callback;
    }

    /**
     * Fetches the library with the service listener and refreshes the product list.
     * @param listenForCallbacks flag passed on to the library fetch
     */
    public final void setListening(final boolean listenForCallbacks) {
        // Does nothing while the fulfillment service is unbound.
        if (servicePlus != null) {
            servicePlus.service.fetchLibrary(serviceListener, listenForCallbacks);
            products.refresh();
        }
    }

	/**
	 * downloadEnabled follows the binding, so startDownload does nothing until this service
	 * connects.
	 */
	final ServiceConnection downloadConnection=new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,final IBinder service) {
			downloader = (DownloadServiceClient) service;
			downloadEnabled = true;
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			downloader = null;
			downloadEnabled = false;
		}
	};
}
