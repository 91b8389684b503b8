package com.zensazo.jogo;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zensazo.jogo";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;

  /** Versao legivel do app. */
  public static final String VERSION_NAME = "2.1";

  /** Versao tecnica (numero inteiro). */
  public static final int VERSION_CODE = 7;
}
