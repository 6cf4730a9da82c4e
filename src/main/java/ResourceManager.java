import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceManager implements Runnable {
	private static ResourceManager instance = new ResourceManager();

	private static Thread loaderThread;

	private volatile boolean stopped;

	private volatile boolean idle = true;

	/* id of the data that we're currently showing - e.g. city or category id */
	private int slotIds[];

	/*
	 * the data that we are currently showing, indexed by the resource
	 * constants. The last slot holds a hashtable cache.
	 */
	private Object[] slots;

	/**
	 * map metrics, indexed by the resource constants. Only MAP and PLACE_MAP
	 * have entries; the other resources leave theirs null.
	 */
	private double[][] mapMetrics;

	private int[] slotOf;

	private int[] resourceKind;

	private String[] resourcePaths;

	private IdName[] categories;

	private PageInfo[] countries;

	private int[][] blockIndex;

	private byte[] buffer;

	private Vector pendingJobs;

	ResourceJob currentJob = null;
	
	private final byte[] uidParam = "uid=".getBytes();

	private final byte[] idParam = "&id=".getBytes();

	private final byte[] idCityParam = "&idcity=".getBytes();

	private final byte[] idCatParam = "&idcat=".getBytes();

	private final byte[] fullParam = "&bFull=".getBytes();

	private final byte[] xParam = "&X=".getBytes();

	private final byte[] yParam = "&Y=".getBytes();

	private final byte[] zoomParam = "&zoom=".getBytes();

	private byte[] langParam = new StringBuffer()
			.append("&lc=")
			.append(Config.getRegion()).toString()
			.getBytes();

	// Parameters for document requests

	private final byte[] idCityUpperParam = "&idCity=".getBytes();

	private final byte[] idCatUpperParam = "&idCat=".getBytes();

	/* constants for resource types */

	public static final int CURRENT_CITY = 0;

	public static final int MAP = 1;

	public static final int COUNTRY_MAP = 2;

	public static final int ICONS = 3;

	public static final int EUROPE_MAP = 4;

	public static final int BLOCKS = 5;

	public static final int PLACE_MAP = 6;

	public static final int CITY = 7;

	public static final int DOC = 8;

	public static final int PLACE = 9;

	private ResourceManager() {

		
		//	slot used by each resource; -1 means the resource has no slot
		slotOf = new int[]
		{
		1, /* CURRENT_CITY */
		2, /* MAP */
		0, /* COUNTRY_MAP */
		-1, /* ICONS */
		-1, /* EUROPE_MAP */
		-1, /* BLOCKS */
		3, /* PLACE_MAP */
		1, /* CITY */
		2, /* DOC */
		3, /* PLACE */

		};

		slotIds = new int[]
		{ 0, 0, 0, 0 };

		slots = new Object[]
		{ null, null, null, null, null, null, null, null, null, new Hashtable() };

		/*
		 * how each resource is obtained: 0 bundled image, 1 image from the
		 * server, 2 derived from data already held, 3 document from the server
		 */
		resourceKind = new int[]
		{ 2, /* CurrentCity */
		1, /* Map */
		0, /* CountryMap */
		0, /* ICons */
		0, /* EuropeMap */
		0, /* Blocks */
		1, /* PlaceMap */
		3, /* city */
		3, /* Doc */
		3, /* Place */

		};

		resourcePaths = new String[]
		{
				null,
				"CityMapPath",
				"country",
				"caticons",
				"europe" ,
				"country_blocks",
				"POIMapPath",
				"CityPackPath" ,
				"CatPOIPath",
				"POIPath",
		};

		/*
		 * Array of all the map metrics, indexed by the resource constants
		 * provided by this class
		 */
		mapMetrics = new double[][]
		{ null, new double[4], null, null, null, null, new double[4], null,
				null,null };

		pendingJobs = new Vector(5);

		loadCategories();
		loadCountries();
		loadBlockIndex();
		startLoader();

		buffer = new byte[2048];

	}

	public final void reload() {
		
		// Jobs are dropped before the slots are cleared, so queued requests for the old data are
		// not loaded afterwards.
		clearJobs();

		Config.clearCaches();

		clearSlots();
		
		loadCategories();
		
		loadCountries();
		
		// The nav grid is built from countries, so it must be loaded after loadCountries.
		loadBlockIndex();
		
		// refresh the language param
		langParam = new StringBuffer()
					.append("&lc=")
					.append(Config.getRegion()).toString()
					.getBytes();
		
		
	}

	public final void startLoader() {
		synchronized (this) {
			stopped = false;

			// A new thread is started only when none is running. idle is cleared under the lock,
			// so two calls cannot start two loaders.
			if (idle) {
				idle = false;
				loaderThread = new Thread(this);
				loaderThread.start();
			}
		}
	}

	public final void stopLoader() {
		synchronized (this) {
			stopped = true;
		}
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	private void loadCountries() {
		countries = Config.loadCountries();
	}

	private void loadCategories() {
		categories = Config.loadCategories();
	}

	private void loadBlockIndex() {
		blockIndex = Config.loadNavGrid(countries);
	}

	public final City[] getPois() {
		return getCurrentCountry().getPages();
	}

	public final City getCurrentCity() {
		City city = null;

		for (int i = 0; i < getPois().length; i++) {
			// MAP equals 1, so this compares against slot 1, the CURRENT_CITY/CITY slot.
			if (slotIds[MAP] == getPois()[i].getId()) {
				city = getPois()[i];
				break;
			}
		}

		return city;
	}

	public final PageInfo getCurrentCountry() {
		for (int i = 0; i < countries.length; i++) {
			// Slot 0 holds the id of the current country.
			if (countries[i].getIndex() == slotIds[0]) {
				return countries[i];
			}
		}
		return null;
	}

	/**
	 * location is a slot number, not a resource constant.
	 */
	public final void setSlot(int location, int resourceId) {
		assignSlot(resourceId, location);
	}

	/**
	 * slot is a resource constant, mapped through slotOf to its slot id.
	 */
	public final int getSlotId(int slot) {
		return (slotIds[slotOf[slot]]);
	}

	public final PageInfo[] getCountries() {
		return (countries);
	}

	public final IdName[] getCategories() {
		return (categories);
	}

	public final int[][] getBlockIndex() {
		return (blockIndex);
	}

	/**
	 * checks whether the category holds exactly one item in the current city
	 * data; if so, its document is requested
	 * 
	 * @param categoryId
	 * @return true if there is only one place in this category
	 */
	public final boolean checkSinglePlace(int categoryId) {
		CityData cityData;
		Category category;
		Object resource;
		boolean singlePlace;

		// Returns false when no city data is held. Otherwise it returns true only if the category
		// has one item, in which case its document is queued.
		singlePlace = false;
		resource = getCached(CITY, slotIds[slotOf[CITY]]);

		if (resource != null) {

			cityData = (CityData) resource;
			category = cityData.findCategory(categoryId);

			Place pois[] = category.getItems();
			if (pois.length == 1) {
				getResource(DOC, null);
				singlePlace = true;
			}
		}

		return singlePlace;
	}

	public final synchronized Object getResource(int resource, Screen caller) {
		return fetchResource(resource, slotIds[slotOf[resource]], caller);
	}

	private void clearSlots() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = null;
		}

		/*
		 * reset the hashtable cache kept in the last slot
		 */

		slots[slots.length - 1] = new Hashtable();

		System.gc();


		
	}

	public final void clearSlot(int index) {
		slots[index] = null;
		System.gc();
	}

	/**
	 * A Hashtable slot is looked up by id and its slot id is left as it is. Any other resource
	 * returns null when its slot had to be switched to this id. Resources with no slot (-1) return
	 * whatever is stored.
	 */
	private synchronized Object getCached(int resource, int id) {
		Object cached;

		cached = slots[resource];

		if (cached instanceof Hashtable) {
			cached = ((Hashtable) cached).get(new Integer(id));
		} else {
			if (assignSlot(id, slotOf[resource])) {
				cached = null;
			}
		}

		return cached;
	}

	/**
	 * Loads id into the slot slotNumber. When the id changes, or is 0, every resource sharing that
	 * slot is unloaded, except Hashtable caches. The new id is then recorded and true is returned.
	 * For slot -1 nothing happens and false is returned.
	 */
	private boolean assignSlot(int id, int slotNumber) {
		if (slotNumber != -1) {
			if ((slotIds[slotNumber] != id) || (id == 0)) {
				for (int i = 0; i < slots.length; i++) {
					/*
					 * slots holding a hashtable are keyed caches and are not
					 * unloaded here
					 */
					if (!(slots[i] instanceof Hashtable)) {
						if (slotNumber == slotOf[i]) {
							Assets
									.debugLog("Unloading resource" + i
											+ " for old id "
											+ slotIds[slotNumber]);
							if (slots[i] != null) {
								slots[i] = null;
								System.gc();
							}
						}
					}
				}
				slotIds[slotNumber] = id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the data at once if held. Otherwise it returns null and queues a job. On success the
	 * caller gets resourceLoaded with the resource constant. On failure it gets resourceUnavailable with a
	 * code: 1001 no memory or image, 1004 exception, 1006 bad image bytes, or a network status.
	 * Kind 2 is never queued.
	 */
	public final Object fetchResource(int resource, int resourceId,
			Screen caller) {
		Object resourceData;
		int i;

		resourceData = getCached(resource, resourceId);

		if (resourceData == null) {

			if (resourceKind[resource] == 2) {
				switch (resource) {
				case CURRENT_CITY:
					slots[resource] = getCurrentCity();
					resourceData = slots[resource];
					break;
				default:
					resourceData = null;
				}
			} else {
				if (resourceKind[resource] == 3) {

					/*
					 * a loaded document may already hold the requested data;
					 * reuse it instead of requesting it again
					 */
					for (i = 0; i < slots.length; i++) {
						if (slots[i] instanceof StreamLoader) {
							StreamLoader loader = (StreamLoader) slots[i];
							Object data = loader.create(resource, resourceId);
							if (data != null) {
								putSlot(resource, resourceId, data);
								return data;
							}
						}
					}
				}
				pendingJobs
						.addElement(new ResourceJob(resource, resourceId,
								caller));
			}
		}
		return resourceData;
	}

	public final double[] getMapMetrics() {
		return mapMetrics[MAP];
	}

	public final void clearJobs() {
		pendingJobs.removeAllElements();
		Network.reset();
		System.gc();
	}

	public final void run() {

		while (!stopped) {

			// Polls every 100 ms. A stop request is seen here only while the queue is empty, and
			// setting idle lets startLoader start a fresh thread.
			while (pendingJobs.size() == 0) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// do nothing then loop again
				}

				synchronized (this) {
					if (stopped) {
						idle = true;

						// kill loader
						return;
					}
				}

			}

			currentJob = (ResourceJob) pendingJobs.elementAt(0);
			pendingJobs.removeElementAt(0);

			try {
				if (currentJob != null) {
					loadJob(currentJob);
					currentJob = null;
				}
			} catch (Exception e) {
				// swallow this - we need to carry on loading
				currentJob = null;
				Assets.debugLog("We have resource load error");
				e.printStackTrace();

			}

		}
		// A stop seen between jobs ends the thread as well, so startLoader may start another. A
		// start since that stop found this thread still busy and started none, so one starts here.
		synchronized (this) {
			idle = true;
			if (!stopped) {
				startLoader();
			}
		}
	}

	private void loadJob(ResourceJob job) {
		logMemory("About to load resource " + job.jobType + " memory free =");
		Object data;
		int id;
		int dataKind;
		String path;
		byte[] postData;
		byte[] response;
		int postIndex;
		String[] fields;

		// Duplicate jobs may be queued; a job whose data has arrived since is skipped here.
		if (getCached(job.jobType, job.ref) != null) {
			Assets.debugLog("Resource loaded");
			return;
		}
		int[] status = new int[1];
		try {

			switch (resourceKind[job.jobType]) {

			case 0:

				// For example, COUNTRY_MAP with slot id 5 on a 320 high screen gives "/country5_320.png".
				// ICONS has no slot, so it gives "/caticons_320.png".
				path = "/" + resourcePaths[job.jobType];

				if (slotOf[job.jobType] != -1) {
					path += Integer.toString(slotIds[(slotOf[job.jobType])]);
				}

				
				path += "_"+ Config.getNominalScreenHeight() + ".png";
				
				data = Assets.loadImageRetry(path);
				slots[(job.jobType)] = data;
				if(data==null) {
					job.callback.resourceUnavailable(1001);
					break;
				}

				job.callback.resourceLoaded(job.jobType);
				break;

			case 1:
			case 3:

				String[] mapVals = null;
				Assets.debugLog("loading net resource " + job.jobType);

				/*
				 * build the post body: uid, the ids for the resource's slot,
				 * screen size and zoom for map images, then the language
				 */

				dataKind = job.jobType;
				id = job.ref;
				data = null;
				postIndex = 0;

				postData = Prefs.getUid().getBytes();

				Assets.debugLog("loading net resource db1");

				postIndex = appendParams(uidParam, postData, postIndex);
				
				path = Config.getProperty(resourcePaths[dataKind]);

				Assets.debugLog("loading net resource db2");

				// Slot 2 resources take a category id derived from id and also send the city id
				// from slot 1. DOC sends capitalised names plus bFull=TRUE. For example, city 7
				// and category 3 give "&idCity=7&idCat=3&bFull=TRUE".
				switch (slotOf[dataKind]) {
				case 2:
					id = Category.getCategoryId(id);
					if(dataKind == DOC){
						postIndex = appendParams(idCityUpperParam,
								Integer.toString(slotIds[1]).getBytes(),
								postIndex);
						postIndex = appendParams(idCatUpperParam,
									Integer.toString(id).getBytes(),
									postIndex);
						postIndex = appendParams(fullParam,"TRUE".getBytes(),postIndex);
					}else{
						postIndex = appendParams(idCityParam,
								Integer.toString(slotIds[1]).getBytes(),
								postIndex);
						postIndex = appendParams(idCatParam,
								Integer.toString(id).getBytes(),
								postIndex);
							}
					break;
				default:
					postIndex = appendParams(idParam, Integer.toString(id)
							.getBytes(), postIndex);
					break;
				}

				Assets.debugLog("loading net resource db3");

				if (resourceKind[dataKind] == 1) {
					Assets.debugLog("loading net resource db3");
					postIndex = appendParams(xParam, Config.getScreenWidth()
							.getBytes(), postIndex);
					postIndex = appendParams(yParam, Config.getScreenHeight()
							.getBytes(), postIndex);
					postIndex = appendParams(zoomParam, DetailScreen
							.formatScale().getBytes(), postIndex);
					mapVals = new String[1];
					mapVals[0] = "MapMetrics";
				}

				postIndex = appendParams(langParam, null, postIndex);

				Assets.debugLog("loading net resource db4");

				path = Config.getServerUrl() + path;
				response = new byte[postIndex];
				System.arraycopy(buffer, 0, response, 0, postIndex);
				data = Network.fetch(path, response, status, mapVals, job);
				

				if (resourceKind[dataKind] == 1) {
					if (mapVals != null && mapVals.length > 0) {
						if (mapVals[0] != null) {
							// mapMetrics rows hold four values, so at most four fields fit. A
							// field that is not a number keeps its previous value.
							fields = TextUtil.split(mapVals[0], ',');
							for (int i = 0; i < fields.length; i++) {
								Assets.debugLog("Map metrics:" + fields[i]);
								try {
									mapMetrics[dataKind][i] = Double
											.parseDouble(fields[i]);
								} catch (NumberFormatException e) {
									Assets
											.debugLog(" map metric not a double value was "
													+ fields[i]);
								}
							}
						}
					}
				}

				/*
				 * store the data and report success, otherwise report the
				 * error status unless the user cancelled (1005)
				 */
				if (data != null) {
					if (resourceKind[job.jobType] == 1) {
						try {
							slots[job.jobType] = Image.createImage(
									(byte[]) data, 0, ((byte[]) data).length);
						} catch (IllegalArgumentException e) {
							Assets.debugLog("exception creating image length"
									+ ((byte[]) data).length + " bytes are"
									+ data + " job is " + job);
							job.callback
									.resourceUnavailable(1006);
							return;
							
						}

					} else {
						Class cl = null;
						switch (job.jobType) {
						case CITY:
							cl = CityData.class;
							break;
						case DOC:
							cl = Category.class;
							break;
						case PLACE:
							cl = Place.class;
							break;
						}


						logMemory("Loaded resource " + job.jobType
								+ ": time:" + System.currentTimeMillis() + " memory free =");


						StreamLoader stream = ObjectLoader
								.loadFromBytes(cl, (byte[]) data);
						logMemory("Deserialised resource " + job.jobType
								+ " memory free =");

						// putSlot switches the PLACE slot id and adds the document to the
						// Hashtable keyed by ref. Every other kind replaces the plain slot.
						putSlot(job.jobType, job.ref, stream);
					}
					job.callback.resourceLoaded(job.jobType);

					break;

				} else {
					// 1005 marks a user cancel, which is not reported to the caller.
					if (status[0] != 1005) {
						job.callback.resourceUnavailable(status[0]);
					}
					break;
				}

			default:

			}

			logMemory("Finished Loading resource " + job.jobType + " memory free =");
			
		} catch (Exception e) {

			e.printStackTrace();
			job.callback.resourceUnavailable(1004);
		} catch (OutOfMemoryError err) {
			job.callback.resourceUnavailable(1001);
		}
	}

	private synchronized void putSlot(int dataKind, int ref, Object data) {
		assignSlot(ref, slotOf[dataKind]);
		if (slots[dataKind] instanceof Hashtable) {
			((Hashtable) slots[dataKind]).put(new Integer(ref), data);
		} else {
			slots[dataKind] = data;
		}
	}

	/**
	 * Writes hdr then body into the shared buffer at pos and returns the new end. The whole post
	 * body must fit in 2048 bytes; a longer one throws, and loadJob reports that as 1004.
	 */
	private int appendParams(byte[] hdr, byte[] body, int pos) {
		Assets.debugLog("loading net resource addpost param");
		int i = pos;
		System.arraycopy(hdr, 0, buffer, i, hdr.length);
		i += hdr.length;
		if (body != null) {
			System.arraycopy(body, 0, buffer, i, body.length);
			i += body.length;
		}
		return i;
	}

	public static void logMemory(String msg) {
		Runtime rt = Runtime.getRuntime();
		Assets.debugLog(msg+rt.freeMemory());
	}
}
