/*
 * Holds fixed references to the application's configuration factories and registries. A bundle is
 * built either through the 42-argument constructor or through three getInstance shortcuts that
 * fill only two or four slots and leave every other slot null. Because the class is final, its
 * protected fields can be reached only from code in the tsi.config package, which reads them
 * directly. After a full reload, onReloadComplete asks the index entry type factory to set up its
 * query types, and it logs any failure instead of passing it on.
 */
package tsi.config;

import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.util.log.Debug;

//----------------------------------------------------------------------------------------
/**
 * One-stop shopping for factories.
 */
public final class Factories
{
  /**
   * Every field is final and is assigned exactly once in the constructor. Any field may be null
   * when the bundle came from a getInstance shortcut, so a reader must know which construction
   * path produced the bundle before using a field.
   */
  protected final ViewFactory_ viewFactory;
  protected final HandlerFactory handlerFactory;
  protected final FormParserFactory formParserFactory;
  protected final ActionFactory actionFactory;
  /**
   * Declared by its fully qualified name because the type lives outside this package. It is the
   * fifth constructor argument and is set by two of the getInstance shortcuts.
   */
  protected final tsi.sdk.sdl.SdlFactory_ sdlFactory;
  protected final i18nFactory_ i18nFactory;
  protected final UserDirectoryFactory userDirFactory;
  protected final ProjectTemplateFactory_ projectTemplateFactory;
  protected final TransformerFactory_ xfFactory;
  /**
   * Filled from the constructor parameter named attachmentFactory, which is the tenth argument.
   */
  protected final FileRepositoryFactory fileRepositoryFactory;
  protected final SettingFactory_ settingFactory;
  protected final EntryBlockFactory entryBlockFactory;
  /**
   * Feed configuration is held here as a plain value, not a factory, and is the thirteenth
   * constructor argument.
   */
  protected final FeedConfiguration feedConfig;
  protected final FileTemplateFactory_ fileTemplateFactory;
  protected final MailFilterFactory mailFilterFactory;
  /**
   * Filled from the constructor parameter named entryFilters, which is the sixteenth argument.
   */
  protected final EntryFilterFactory entryFilterFactory;
  protected final EntryClassFactory_ entryClassFactory;
  /**
   * This is the only field that this class itself calls, from onReloadComplete. It is null in
   * every bundle made by a getInstance shortcut.
   */
  protected final IndexEntryTypeFactory_ indexEntryTypeFactory;
  protected final JavascriptFactory_ javascriptFactory;
  /**
   * Set only by the full constructor and by the shortcut that takes SDL and GWT factories.
   */
  protected final GwtFactory gwtFactory;
  protected final DataFactory_ dataFactory;
  protected final TokenFactory tokenFactory;
  protected final TipFactory tipFactory;
  protected final SearchFactory_ searchFactory;
  protected final PluginFactory_ pluginFactory;
  protected final ReferenceTypeFactory refTypeFactory;
  protected final IconFactory_ iconFactory;
  protected final RestFactory_ restFactory;
  protected final NormalSkinFactory normalSkinFactory;
  protected final DigestSkinFactory digestSkinFactory;
  protected final EventListenerFactory_ eventListenerFactory;
  protected final DaemonFactory_ daemonFactory;
  protected final UserAgentManager userAgentManager;
  protected final TabFactory_ tabFactory;
  protected final ProxyRegistry_ proxyRegistry;
  protected final JmxRegistry_ jmxRegistry;
  protected final XmlFactory xmlFactory;
  /**
   * Typed with the SDK's MessageFactory from com.bralatix.sdk.config rather than a tsi.config
   * type. It is the 38th argument.
   */
  protected final MessageFactory secMessageFactory;
  protected final ImporterFactory importerFactory;
  protected final MailProtocolFactory mailProtocols;
  protected final ListTypeFactory_ listTypeFactory;
  /**
   * Also an SDK type, and the last of the 42 constructor arguments.
   */
  protected final QueryTypeFactory queryTypeFactory;
  
  //----------------------------------------------------------------------------------------
  /**
   * Create a factories bundle from the given factories.
   */
  protected Factories(
      ViewFactory_ viewFactory,
      HandlerFactory handlerFactory,
      FormParserFactory formParserFactory,
      ActionFactory actionFactory,
      tsi.sdk.sdl.SdlFactory_ sdlFactory,
      i18nFactory_ i18nFactory,
      UserDirectoryFactory userDirFactory,
      ProjectTemplateFactory_ projectTemplateFactory,
      TransformerFactory_ xfFactory,
      FileRepositoryFactory attachmentFactory,
      SettingFactory_ settingFactory,
      EntryBlockFactory entryBlockFactory,
      FeedConfiguration feedConfig,
      FileTemplateFactory_ fileTemplateFactory,
      MailFilterFactory mailFilterFactory,
      EntryFilterFactory entryFilters,
      EntryClassFactory_ entryClassFactory,
      IndexEntryTypeFactory_ indexEntryTypeFactory,
      JavascriptFactory_ javascriptFactory,
      GwtFactory gwtFactory,
      DataFactory_ dataFactory,
      TokenFactory tokenFactory,
      TipFactory tipFactory,
      SearchFactory_ searchFactory,
      PluginFactory_ pluginFactory,
      ReferenceTypeFactory refTypeFactory,
      IconFactory_ iconFactory,
      RestFactory_ restFactory,
      NormalSkinFactory normalSkinFactory,
      DigestSkinFactory digestSkinFactory,
      EventListenerFactory_ eventListenerFactory,
      DaemonFactory_ daemonFactory,
      UserAgentManager userAgentManager,
      TabFactory_ tabFactory,
      ProxyRegistry_ proxyRegistry,
      JmxRegistry_ jmxRegistry,
      XmlFactory xmlFactory,
      MessageFactory secMessageFactory,
      ImporterFactory importerFactory,
      MailProtocolFactory mailProtocols,
      ListTypeFactory_ listTypeFactory,
      QueryTypeFactory queryTypeFactory
      )
  {
    // Arguments are stored as given, with no null checks, so a null argument fails only later,
    // when the matching field is used. The parameter types all differ, so passing a real factory
    // in the wrong position fails to compile, but a null fits any position.
    this.viewFactory = viewFactory;
    this.handlerFactory = handlerFactory;
    this.formParserFactory = formParserFactory;
    this.actionFactory = actionFactory;
    this.sdlFactory = sdlFactory;
    this.i18nFactory = i18nFactory;
    this.userDirFactory = userDirFactory;
    this.projectTemplateFactory = projectTemplateFactory;
    this.xfFactory = xfFactory;
    this.fileRepositoryFactory = attachmentFactory;
    this.settingFactory = settingFactory;
    this.entryBlockFactory = entryBlockFactory;
    this.feedConfig = feedConfig;
    this.fileTemplateFactory = fileTemplateFactory;
    this.mailFilterFactory = mailFilterFactory;
    this.entryFilterFactory = entryFilters;
    this.entryClassFactory = entryClassFactory;
    this.indexEntryTypeFactory = indexEntryTypeFactory;
    this.javascriptFactory = javascriptFactory;
    this.gwtFactory = gwtFactory;
    this.dataFactory = dataFactory;
    this.tokenFactory = tokenFactory;
    this.tipFactory = tipFactory;
    this.searchFactory = searchFactory;
    this.pluginFactory = pluginFactory;
    this.refTypeFactory = refTypeFactory;
    this.iconFactory = iconFactory;
    this.restFactory = restFactory;
    this.normalSkinFactory = normalSkinFactory;
    this.digestSkinFactory = digestSkinFactory;
    this.eventListenerFactory = eventListenerFactory;
    this.daemonFactory = daemonFactory;
    this.userAgentManager = userAgentManager;
    this.tabFactory = tabFactory;
    this.proxyRegistry = proxyRegistry;
    this.jmxRegistry = jmxRegistry;
    this.xmlFactory = xmlFactory;
    this.secMessageFactory = secMessageFactory;
    this.importerFactory = importerFactory;
    this.mailProtocols = mailProtocols;
    this.listTypeFactory = listTypeFactory;
    // No method is called on any argument during construction, so the order of these assignments
    // has no side effects.
    this.queryTypeFactory = queryTypeFactory;
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * Create a factories bundle with only the plugin, setting, token and
   * user directory factories.
   */
  public static final Factories getInstance(PluginFactory_ pluginFactory,
      SettingFactory_ settingFactory,
      TokenFactory tokenFactory,
      UserDirectoryFactory userDirFactory)
  {
    // Every other factory in this bundle is null, so callers may only use the plugin, setting,
    // token and user directory factories. The positions must match the constructor's parameter
    // order: user directory is 7th, setting 11th, token 22nd and plugin 25th of 42.
    return new Factories(null, null, null, null, null, null, userDirFactory, null,
        null, null, settingFactory, null, null, null, null, null, null, null, null, null, null, tokenFactory, null,
        null, pluginFactory, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null);
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * Create a factories bundle with only a plugin factory and an SDL factory.
   */
  public static final Factories getInstance(PluginFactory_ pluginFactory, tsi.sdk.sdl.SdlFactory_ sdlFactory)
  {
    // Every other factory in this bundle is null, so callers may only use the plugin and SDL
    // factories. The SDL factory sits 5th and the plugin factory 25th of the 42 constructor
    // arguments.
    return new Factories(null, null, null, null, sdlFactory, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        pluginFactory, null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null);
  }
  
  //----------------------------------------------------------------------------------------
  /**
   * A factories bundle with only an SDL factory and a GWT factory.
   */
  public static final Factories getInstance(tsi.sdk.sdl.SdlFactory_ sdlFactory, GwtFactory gwtFactory)
  {
    // Only the SDL (5th) and GWT (20th of 42) factories are set, for compiling SDL to GWT Java.
    return new Factories(null, null, null, null, sdlFactory, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, gwtFactory, null, null, null, null,
        null, null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null);
  }

  //----------------------------------------------------------------------------------------
  /**
   * Set up services which depend on complete factories reload.
   */
  public final void onReloadComplete()
  {
    try
    {
      // In a bundle from any getInstance shortcut, indexEntryTypeFactory is null. The call then
      // throws a NullPointerException, which the catch below turns into a log entry.
      indexEntryTypeFactory.initializeJournalDependentQueryTypes();
    }
    catch (Exception e)
    {
      // Any exception is logged with its stack and swallowed. The caller therefore cannot tell
      // whether query type setup succeeded, and reload completion never fails here.
      Debug.logError(e, "Unexpected error handling factories reload completion.");
    }
  }
}
