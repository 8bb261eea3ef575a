package org.cocos2dx.javascript;

/**
 * iResult codes: 0 done, 1 failed, 2 no permission, 3 load failed.
 */
public interface ImageManagerBack {
      void saveLocalImageBack(String path,String type,int iResult);

      void saveUrlImageBack(String path,String type,int iResult);
}
