// Stand-in for the voucher network: the XMPP layer. One embedded Apache Vysper server per
// service domain, on 127.0.0.1, with STARTTLS required and SASL ANONYMOUS; each answers the IQs
// of its namespace through a Network handler.
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Callers start one server per domain with start(), which wires the keystore, a loopback endpoint
 * and, once the server runs, a module whose handler takes get and set IQs whose first child is in
 * the given namespace. That child is rendered to text and reparsed with dom4j before the handler
 * sees it; the returned Reply is copied into a result or error IQ addressed to the sender with the
 * same ID, its top element in the namespace and nested elements without one, keeping text only on
 * leaf elements. A handler exception is printed and no stanza is returned. All sessions' encode
 * and decode calls take one shared lock.
 */
public final class XmppService
{
  /** What a handler answers: the reply's child element, and whether it is an error. */
  public static final class Reply
  {
    final Element child;
    final boolean error;
    Reply(Element child, boolean error) { this.child = child; this.error = error; }
  }

  // Vysper's codec shares one UTF-8 decoder and encoder among all sessions: serialise them.
  private static final Object M_CodecLock = new Object();

  public static XMPPServer start(String domain, int port, File keystore, String password, String ns,
                                 Function<Element, Reply> handler) throws Exception
  {
    XMPPServer server = new XMPPServer(domain);
    server.setStorageProviderRegistry(new MemoryStorageProviderRegistry());
    server.setSASLMechanisms(Collections.<SASLMechanism>singletonList(new Anonymous()));
    server.setTLSCertificateInfo(keystore, password);
    server.addEndpoint(new LoopbackEndpoint(port));
    server.start();
    server.addModule(new DefaultModule() {
      public String getName() { return ns; }
      public String getVersion() { return "1"; }
      protected void addHandlerDictionaries(java.util.List<HandlerDictionary> dictionaries) {
        dictionaries.add(new NamespaceHandlerDictionary(ns, new IQAnswer(ns, handler)));
      }
    });
    // A session's stanzas are handled in order, on the connection's own thread.
    Field proc = server.getServerRuntimeContext().getClass().getDeclaredField("stanzaProcessor");
    proc.setAccessible(true);
    proc.set(server.getServerRuntimeContext(), new ProtocolWorker());
    return server;
  }

  private static final class IQAnswer extends DefaultIQHandler
  {
    private final String m_Namespace;
    private final Function<Element, Reply> m_Handler;

    IQAnswer(String ns, Function<Element, Reply> handler) { m_Namespace = ns; m_Handler = handler; }

    protected boolean verifyNamespace(Stanza stanza)
    {
      return (stanza.getFirstInnerElement() != null)
        && m_Namespace.equals(stanza.getFirstInnerElement().getNamespaceURI());
    }

    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext rc, SessionContext sc) { return answer(stanza, sc); }
    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext rc, SessionContext sc) { return answer(stanza, sc); }

    private Stanza answer(IQStanza stanza, SessionContext sc)
    {
      Reply reply;
      try {
        reply = m_Handler.apply(DocumentHelper.parseText(
          new Renderer(stanza.getFirstInnerElement()).getComplete()).getRootElement());
      }
      catch (Exception e) {
        e.printStackTrace();
        return null;
      }
      StanzaBuilder sb = StanzaBuilder.createIQStanza(stanza.getTo(),
        XMPPCoreStanzaHandler.extractSenderJID(stanza, sc),
        reply.error ? IQStanzaType.ERROR : IQStanzaType.RESULT, stanza.getID());
      add(sb, reply.child, m_Namespace);
      return sb.build();
    }

    private static void add(StanzaBuilder sb, Element elt, String ns)
    {
      if (ns != null) sb.startInnerElement(elt.getName(), ns);
      else sb.startInnerElement(elt.getName());
      for (Iterator<Attribute> it = elt.attributeIterator(); it.hasNext(); ) {
        Attribute att = it.next();
        sb.addAttribute(att.getName(), att.getValue());
      }
      if (elt.elements().isEmpty()) {
        if (!elt.getText().isEmpty()) sb.addText(elt.getText());
      }
      else for (Element child : elt.elements()) add(sb, child, null);
      sb.endInnerElement();
    }
  }

  /** Vysper's TCP endpoint, bound to 127.0.0.1 alone and with the codec serialised. */
  private static final class LoopbackEndpoint implements Endpoint
  {
    private final int m_Port;
    private ServerRuntimeContext m_Context;
    private NioSocketAcceptor m_Acceptor;

    LoopbackEndpoint(int port) { m_Port = port; }

    public void setServerRuntimeContext(ServerRuntimeContext context) { m_Context = context; }

    public void start() throws java.io.IOException
    {
      m_Acceptor = new NioSocketAcceptor();
      m_Acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new LockedCodec()));
      XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
      adapter.setServerRuntimeContext(m_Context);
      m_Acceptor.setHandler(adapter);
      m_Acceptor.setReuseAddress(true);
      m_Acceptor.bind(new InetSocketAddress("127.0.0.1", m_Port));
    }

    public void stop() { m_Acceptor.unbind(); m_Acceptor.dispose(); }
  }

  private static final class LockedCodec implements ProtocolCodecFactory
  {
    private final XMPPProtocolCodecFactory m_Codec = new XMPPProtocolCodecFactory();

    public ProtocolEncoder getEncoder(IoSession session) throws Exception
    {
      final ProtocolEncoder enc = m_Codec.getEncoder(session);
      return new ProtocolEncoder() {
        public void encode(IoSession s, Object msg, ProtocolEncoderOutput out) throws Exception {
          synchronized (M_CodecLock) { enc.encode(s, msg, out); }
        }
        public void dispose(IoSession s) throws Exception { enc.dispose(s); }
      };
    }

    public ProtocolDecoder getDecoder(IoSession session) throws Exception
    {
      final ProtocolDecoder dec = m_Codec.getDecoder(session);
      return new ProtocolDecoder() {
        public void decode(IoSession s, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
          synchronized (M_CodecLock) { dec.decode(s, in, out); }
        }
        public void finishDecode(IoSession s, ProtocolDecoderOutput out) throws Exception {
          synchronized (M_CodecLock) { dec.finishDecode(s, out); }
        }
        public void dispose(IoSession s) throws Exception { dec.dispose(s); }
      };
    }
  }
}
