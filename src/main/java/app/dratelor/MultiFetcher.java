/*
 * Tries to serve a load from files in the disk cache. For each source key and model class pair it
 * builds a DataCacheGenerator as the cache key and asks the disk cache for a file. Once a file is
 * found, it walks the model loaders for that file until one gives a fetcher whose data class has a
 * load path. sourceIndex, modelIndex and loaderIndex keep their values between calls, so each
 * startNext resumes where the last one stopped. The started fetcher reports back to this object,
 * which forwards the result to the outer callback marked as a resource disk cache source.
 */
package app.dratelor;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;

import java.io.File;
import java.util.List;

public class MultiFetcher implements DataFetcher, Fetcher.DataCallback<Object> {
  private final LoadContext<?> helper;
  
  private final DataFetcher.DataCallback callback;
  
  private int sourceIndex;
  
  /**
   * Starts at -1 so the first increment in startNext lands on model class 0.
   */
  private int modelIndex = -1;
  
  private List<ModelLoader<File, ?>> loaders;
  
  private int loaderIndex;
  
  private Key cacheKey;
  
  private File cacheFile;
  
  private volatile ModelLoader.LoadData<?> currentData;
  
  private DataCacheGenerator cacheGenerator;
  
  public MultiFetcher(LoadContext<?> helper, DataFetcher.DataCallback callback) {
    this.helper = helper;
    this.callback = callback;
  }
  
  @Override
  public boolean startNext() {
    List<Key> list1 = this.helper.getSourceKeys();
    if (list1.isEmpty())
      return false; 
    List list2 = this.helper.getModelClasses();
    // When there are no model classes, a File resource class ends the search at once. Otherwise
    // the loop below finds no class to pair and returns false once the sources run out.
    if (list2.isEmpty()) {
      Class<?> resourceClass = this.helper.getResourceClass();
      if (File.class.equals(resourceClass))
        return false; 
    } 
    // Step through every source key / model class pair until a cached file with loaders turns up.
    while (this.loaders == null || !hasMoreLoaders()) {
      this.modelIndex++;
      // Moves to the next source key when the model classes run out. With 2 sources and 3 classes
      // the pairs go (0,0), (0,1), (0,2), (1,0) and so on; going past the last source ends the
      // call with false.
      while (this.modelIndex >= list2.size()) {
        this.sourceIndex++;
        if (this.sourceIndex >= list1.size())
          return false; 
        this.modelIndex = 0;
      } 
      Key cacheKey1 = list1.get(this.sourceIndex);
      Class<?> modelClass = (Class<?>) list2.get(this.modelIndex);
      LoadPath loadPath = this.helper.getLoadPath(modelClass);
      this.cacheGenerator = new DataCacheGenerator(this.helper.getCacheDir(), cacheKey1, this.helper.getWidth(), this.helper.getHeight(), this.helper.getOptions(), loadPath, modelClass, this.helper.getSignature());
      this.cacheFile = this.helper.getDiskCache().get(this.cacheGenerator);
      // On a cache miss the loaders are left unchanged, so the loop goes on to the next pair.
      if (this.cacheFile != null) {
        this.cacheKey = cacheKey1;
        this.loaders = this.helper.getModelLoaders(this.cacheFile);
        this.loaderIndex = 0;
      } 
    } 
    // Cleared so that cancel cannot reach an earlier fetcher if no new loader starts.
    this.currentData = null;
    boolean started = false;
    while (!started && hasMoreLoaders()) {
      List<ModelLoader<File, ?>> list = this.loaders;
      int i = this.loaderIndex;
      this.loaderIndex = i + 1;
      this.currentData = ((ModelLoader<File, ?>)list.get(i)).buildLoadData(this.cacheFile, this.helper.getHeight(), this.helper.getOptions(), this.helper.getSignature());
      // Loaders that return null, or whose data class has no load path, are skipped. loaderIndex
      // has already moved past them, so they are not tried again.
      if (this.currentData != null && this.helper.hasLoadPath(this.currentData.fetcher.getDataClass())) {
        started = true;
        this.currentData.fetcher.loadData(this.helper.getPriority(), this);
      } 
    } 
    // Can be false while later source and model pairs are still untried; a later call goes on from
    // them.
    return started;
  }
  
  private boolean hasMoreLoaders() {
    return (this.loaderIndex < this.loaders.size());
  }
  
  @Override
  public void cancel() {
    // The volatile field is read once into a local, so the null check and the cancel call use the
    // same value.
    ModelLoader.LoadData<?> loadData = this.currentData;
    if (loadData != null)
      loadData.fetcher.cancel(); 
  }
  
  @Override
  public void onDataReady(Object data) {
    this.callback.onDataReady(this.cacheKey, data, this.currentData.fetcher, DataSource.RESOURCE_DISK_CACHE, this.cacheGenerator);
  }
  
  @Override
  public void onLoadFailed(@NonNull Exception exception) {
    this.callback.onLoadFailed(this.cacheGenerator, exception, this.currentData.fetcher, DataSource.RESOURCE_DISK_CACHE);
  }
}
