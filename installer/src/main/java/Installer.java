/*
 * Walks a user through installing a web-application add-on into a chosen WEB-INF folder, either
 * with a four-card modal Swing wizard or with a five-stage console dialogue; main picks one from
 * the operating system name and the first argument. Both front ends then run the same steps: copy
 * ./install into the target, write an RSA-encrypted, Base64-encoded .registry properties file,
 * copy ./samples into the target's parent, and merge a filter and filter-mapping from
 * ./config/web.xml into the target's web.xml. Each run writes a log in the target folder, and the
 * static succeed flag carries the outcome back to main. Relative paths resolve against the working
 * directory, so the program must start in the folder that holds install, samples and config.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;


/**
 * The dialog is also its own listener and worker: every navigation button reports to
 * actionPerformed, and the install button starts a new Thread on this object's run. The static
 * INFO and IP collections are filled only by the console stages. INFO holds the chosen directory
 * File at index 0 and the IP string at index 1, in that order. succeed is shared by both front
 * ends and is only ever set to true.
 */
public class Installer extends JDialog implements ActionListener, Runnable {
	/** 사용자 선택 데이터를 보관한다.*/
	static private Vector INFO = new Vector();
	/** IP주소 목록 */
	static private ArrayList IP = new ArrayList();
	/** 다이얼로그에 보여지는 글자의 폰트 */
	private Font font = new Font("굴림체", Font.PLAIN, 12);
	/** 다이얼로그 타이틀 */
	private final static String name = "가우스 4.0 설치";
	/** 카드를 관리하는 관리자 객체 */
	private CardLayout cards;
	/** 메인 패널 객체 */
 	private JPanel mainPanel;
 	/** 4 단계 카드 타이틀 */
	static private String titles[] = { 
	    "환영",              // Welcome
	    "설치폴더",          // Installation directory
	    "IP주소 선택",       // IP address choice
	    "진행과정"          // Progress                  	
 	};
 	/** 월 이름 */
 	static private String[] months = {
 		"1월 ",  "2월 ", "3월 ",
 		"4월 ",  "5월 ", "6월 ",
 		"7월 ",  "8월 ", "9월 ",
 		"10월 ", "11월 ", "12월 "
 	};
 	/** 단계를 나타낸다. */
	private int sequence;
	/** 설치 성공 여부 */
	private static boolean succeed;
	/** <=== 이전, 다음 ===> 버튼에서 쓰이는 레이블 문자열 */
	private String msgNext 	= "다음 >";
	/**
	 * actionPerformed compares a button's text with these strings, so each label is also the
	 * command. Changing a label here changes both the caption and the routing, and two buttons
	 * with the same text act alike.
	 */
	private String msgPrev 	= "< 이전";
	private String msgCancel= "취소";
	private String msgFinish= "완료";	
	
 	/** 설치폴더를 보여준다. */
  	JLabel lblInstallDir = new JLabel();
  	/** 설치과정을 보여준다. */
  	private JLabel lblProgress = new JLabel();
	/** 설치IP */	
	private JLabel lblIP = new JLabel();	
  	/** 설치시작 버튼 */
  	private JButton btnInstall = new JButton("설치");
  	/** 끝내기 버튼 */
  	private JButton btnFinish = new JButton(msgFinish);  	
	/** web.xml파일에서 사용되는 엘리먼트들 */
	private static String[] elements = {			
		"icon", "display-name", "description", 
		"distributable", "context-param",
		"filter", "filter-mapping", "listener",
		"servlet", "servlet-mapping", "session-config",
		"mime-mapping", "welcome-file-list", "error-page",
		"taglib", "resource-env-ref","resource-ref",
		"security-constraint", "login-config","security-role",
		"env-entry", "ejb-ref", "ejb-local-ref"
	};	
	
  	public Installer() {         
		// A null owner plus true makes this a modal top-level dialog, so show() in main blocks
		// until Finish or a confirmed cancel calls dispose().
		super((Frame)null, titles[0], true);
		setSize(500,400);
		// 모니터 해상도를 구한다.
		Toolkit tk = getToolkit();
		Dimension di = tk.getScreenSize();
		// Centers the 500x400 window from the screen size; on a 1920x1080 screen the corner lands
		// at (710, 340). setLocationRelativeTo(null) further down centers it again.
		setLocation(di.width/2-this.getWidth()/2, di.height/2-this.getHeight()/2);
	
		// 창의 레이블 폰트 설정하기
		lblInstallDir.setFont(font);
		lblProgress.setFont(font);
		btnInstall.setFont(font);	
		lblIP.setFont(font);	
				
		//** 메인 패널 생성하기
		mainPanel = new JPanel();		
		// The 10-pixel gaps pad each card inside mainPanel.
		cards = new CardLayout(10,10);
		
		// 패널과 카드 레이아웃 관리자(CardLayout)설정하기
		mainPanel.setLayout(cards);	
		// Cards are added in the same order as titles, because actionPerformed keeps sequence as
		// the index of the visible card and uses it to pick the title; reordering these lines
		// would put wrong titles on the cards.
		mainPanel.add(createWelcomePanel(), titles[0]);	
		mainPanel.add(createDestinationPanel(), titles[1]);
		mainPanel.add(createIPChoosePanel(), titles[2]);		
		mainPanel.add(createProgressPanel(), titles[3]);
			
		cards.show(mainPanel, titles[0]);
		// 현재 창에 메인패널을 둔다
		Container content = this.getContentPane();
		content.setLayout(new BorderLayout());
		content.add(mainPanel, BorderLayout.CENTER);
	
		// 창의 중앙에 놓기
		this.setResizable(false);   // 창의 크기가 못바뀌게
		this.setLocationRelativeTo(null);  // 창을 화면의 가운데에 위치
	}	
  	
 	/**
 	 * Reads the shared static flag, so it is true only after Finish was pressed or a console
 	 * install succeeded.
 	 */
 	public boolean isSuccess() {
		 return Installer.succeed;
	}	
 	
 	/**
	 * 사용자 동작에 대한 처리를 여기서 한다.
	 * 버튼을 눌렀을 경우 메인 카드를 다음 것이나 이전 것으로 보여지게 하는 역할을 한다.
	 *
	 * @param event 버튼에 클릭 이벤트 객체
	 */
	public void actionPerformed(ActionEvent event) {	
		// Next shows the following card and advances sequence in step with it; the last card has
		// no Next button, so sequence never passes 3.
		if(((JButton)event.getSource()).getText().equals(msgNext)) {
			// 카드를 넘기고 타이틀의 글씨를 바꿔준다.
			cards.next(mainPanel);
			setTitle(titles[++sequence]);
		}
		
		// Previous mirrors Next; the welcome card has no Previous button, so sequence never drops
		// below 0.
		if(((JButton)event.getSource()).getText().equals(msgPrev)) {
			// 카드를 되돌리고 타이틀의 글씨를 바꿔준다.
			cards.previous(mainPanel);
			setTitle(titles[--sequence]);
		}
		
		if(((JButton)event.getSource()).getText().equals(msgCancel)) { 
			showOptionPane();
		} 
		
		// Finish is enabled only after install returns true (see run), so reaching this branch
		// marks success before closing the dialog.
		if(((JButton)event.getSource()).getText().equals(msgFinish)) {
			Installer.succeed = true;
			dispose();
		}
	}  
 		
	/** 
	 * 사용자가 설치를 취소할 의도가 있는지를 확인한다.
	 */
	public void showOptionPane() {
		JOptionPane p = new JOptionPane("가우스 4.0 서버 설치를 취소하시겠습니까 ?");
		p.setIcon(new ImageIcon("Hamlet.gif"));
		String[] options = {"예","아니오"};
		p.setOptions(options);

		// The dialog is modal, so getValue is read only after the user answers. It returns the
		// chosen option string, or a value matching neither option when the pane is closed, which
		// leaves selectedIndex at -1 and keeps the installer open.
		p.createDialog(this, "설치취소").show();
		Object selectValue = p.getValue();
		int selectedIndex = -1;
		for (int j=0; j<options.length; j++)
			if (options[j].equals(selectValue)) 
				selectedIndex = j;
		// Only the first option closes the wizard; succeed stays false, so main reports that the
		// install did not finish.
		if (selectedIndex==0)
			dispose();
		
		return;
	}
	
	/**
	 * Closing the window goes through the same confirmation as Cancel, so the window closes only
	 * when the user confirms.
	 */
	protected void processWindowEvent(WindowEvent event) {
		if (event.getID() == WindowEvent.WINDOW_CLOSING) 	
			showOptionPane();		 		
	} 	
 	
	/**
	 * 환영화면 패널 생성하기
	 *
	 * @return 환영 화면 패널
	 */
	public JPanel createWelcomePanel() {
	  	JPanel panel = new JPanel();
	  	panel.setLayout(new BorderLayout());
  	
	    // 사진을 추가한다.
	    Icon icon = new ImageIcon(this.getClass().getResource("/welcome.gif")); 
	    // The image comes from the classpath root; if welcome.gif is absent, getResource yields
	    // null and building the ImageIcon fails, so the dialog cannot be created without it.
	    JLabel pic = new JLabel(icon);
	  	panel.add(pic, BorderLayout.WEST);

		// 본문 보기
	  	JPanel mp = new JPanel();
	  	mp.setLayout(new BorderLayout());
	  	mp.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
	  	   	
	  	// 내용을 넣는다.
		JLabel name = new JLabel("<html>가우스 4.0 서버 설치 프로그램에 오신것을 환영합니다!<br> 이 프로그램은 가우스 4.0 서버를 당신의 컴퓨터에 설치할 것입니다.<br><br>설치 프로그램을 시작하기 전에 현재 WAS또는 웹서버가 실행중이면 중지하시고 가우스 4.0 서버를 설치한 후 다시 시작하는 것이 좋습니다.<br><br>설치 프로그램을 종료하려면 [취소] 버튼을 클릭하시고, 계속하시려면 [다음] 버튼을 클릭하십시오<br><br><br><b>경고 : </b>이 프로그램은 소프트웨어 저작권에 의해 보호됩니다.<br><br><br>허가되지 않은 방법으로 이 프로그램을 수정하거나 재배포할 경우 민, 형사상의 처벌을 받게 됩니다.</html>");
		name.setVerticalAlignment(SwingConstants.TOP); 
	 	name.setFont(font);
	    mp.add(name, BorderLayout.CENTER);
	  	
	    panel.add(mp, BorderLayout.CENTER);
	  	
	 	// panel4는 버튼들을 배치하기 위한것이다.
	  	JPanel panel4 = new JPanel();
	  	// BoxLayout을 사용해서 컨트롤의 위아래 간격을 조절한다. Y축으로 배치.
	  	panel4.setLayout(new BoxLayout(panel4, BoxLayout.Y_AXIS));
	  	// panel4에 여백을 주기위함
	  	panel4.add(Box.createVerticalStrut(5));

	  	JSeparator sep = new JSeparator();
	  	panel4.add(sep);
	  	
	 	// panel5는 panel4의 버튼들을 배치하기 위한것이다.
	  	JPanel panel5 = new JPanel();
	  	// 컨트롤을 오른쪽 아래로 배치
	  	panel5.setLayout(new FlowLayout(FlowLayout.RIGHT));
	  	// These buttons share this dialog as their listener, and their texts decide what
	  	// actionPerformed does.
	  	JButton next = new JButton(msgNext);
	  	next.setFont(font);
	  	next.addActionListener(this);
	  	panel5.add(next);

	  	JButton exit = new JButton(msgCancel);
	  	exit.setFont(font);
	  	exit.addActionListener(this);
	  	panel5.add(exit);

	  	panel4.add(panel5);

	  	panel.add(panel4, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * 설치폴더를 선택하는 패널을 생성한다.
     *
	 * @return 폴더 선택 패널
	 */
	public JPanel createDestinationPanel() {
	  	JPanel panel = new JPanel();
	  	panel.setLayout(new BorderLayout());
	  	// 사진을 추가한다. 
	    Icon icon = new ImageIcon(this.getClass().getResource("/folder.gif")); 
	    JLabel pic = new JLabel(icon);
	  	panel.add(pic, BorderLayout.WEST);

		// 본문 보기
	  	JPanel mp = new JPanel();
	  	mp.setLayout(new BorderLayout());
	  	mp.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
	  		  	
	  	// 내용을 넣는다.
	  	JLabel name = new JLabel(
	  		"<html>설치 프로그램은 가우스 4.0 서버를 다음의 선택된 폴더에 설치할 것입니다.<br><br>"+
	  		"가우스 4.0 서버는 WAS 또는 웹 서버의 어플리케이션 Context폴더 하부에 있는 WEB-INF 폴더에 설치됩니다.<br><br>" +
	  		"이 폴더에 설치하시려면 [다음] 버튼을 클릭하십시오"+
			"<br><br><br><b>주의 :</b> 가우스 4.0 서버는 서블릿 버전 2.3 이상에서만 설치 가능합니다."+
			"<br><br><br>가우스 4.0 서버를 설치하지 않고 설치 프로그램을 종료하고자 할 경우 [취소] 버튼을 클릭하십시오"+
			"</html>");
		name.setVerticalAlignment(SwingConstants.TOP); 
	 	name.setFont(font);
	    mp.add(name, BorderLayout.CENTER);
	  
	  	JPanel tp = new JPanel();
		TitledBorder tb = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "설치폴더");
		tb.setTitleFont(font);
		tp.setBorder(tb);
		tp.setLayout(new BorderLayout());
		
   		JLabel dirLabel = new JLabel();
   		dirLabel.setFont(font);
   		tp.add(dirLabel, BorderLayout.CENTER);

   		JButton btn = new JButton("폴더검색...");
		btn.setFont(font);
		// The folder button is wired to InstallerDirListener with this dialog and this local
		// label. install and the Install button read the folder from lblInstallDir instead; that
		// field has no private modifier and is not assigned anywhere in this class.
		btn.addActionListener(new InstallerDirListener(this, dirLabel));
		tp.add(btn, BorderLayout.EAST);
		
		mp.add(tp, BorderLayout.SOUTH);
	    panel.add(mp, BorderLayout.CENTER);
	  	
	 	// panel4는 버튼들을 배치하기 위한것이다.
	  	JPanel panel4 = new JPanel();
	  	// BoxLayout을 사용해서 컨트롤의 위아래 간격을 조절한다. Y축으로 배치.
	  	panel4.setLayout(new BoxLayout(panel4, BoxLayout.Y_AXIS));
	  	// panel4에 여백을 주기위함
	  	panel4.add(Box.createVerticalStrut(5));
	  	
	  	JSeparator sep = new JSeparator();
	  	panel4.add(sep);
	  	
	 	// panel5는 panel4의 버튼들을 배치하기 위한것이다.
	  	JPanel panel5 = new JPanel();
	  	// 컨트롤을 오른쪽 아래로 배치
	  	panel5.setLayout(new FlowLayout(FlowLayout.RIGHT));
	  	JButton prev = new JButton(msgPrev);
	  	prev.setFont(font);
	  	prev.addActionListener(this);
	  	panel5.add(prev);

	  	JButton next = new JButton(msgNext);
	  	next.setFont(font);
	  	next.addActionListener(this);
	  	panel5.add(next);
	  	
		panel5.add(Box.createHorizontalStrut(10));

	  	JButton exit = new JButton(msgCancel);
	  	exit.setFont(font);
	  	exit.addActionListener(this);
	  	panel5.add(exit);
	  	
	  	// panel5를 panel4에 붙인다.
	  	panel4.add(panel5);
	  	panel.add(panel4, BorderLayout.SOUTH);
		return panel;
	}

	public JPanel createIPChoosePanel() {
		JPanel panel = new JPanel();
	  	panel.setLayout(new BorderLayout());
  	
	    // Add main image to panel
	    Icon icon = new ImageIcon(this.getClass().getResource("/ipchoice.gif")); 
	    JLabel pic = new JLabel(icon);
	  	panel.add(pic, BorderLayout.WEST);

		// main to show description
	  	JPanel mp = new JPanel();
	  	mp.setLayout(new BorderLayout());
	  	mp.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
	  		  	
	  	// 내용을 넣는다.
	  	JLabel name = new JLabel(
	  		"<html>현재 가우스 4.0 서버를 설치하고자 하는 컴퓨터의 IP주소를 선택합니다.<br><br>"+
	  		"다음의 IP주소리스트에서 설치할 IP주소를 선택하십시오.<br><br><br>" +
	  		"설치 프로그램은 현재 컴퓨터에서 사용중인 IP주소를 검색하여 설치 가능한 IP주소 리스트를 아래에 표시합니다."+
			"</html>");
		name.setVerticalAlignment(SwingConstants.TOP); 
	 	name.setFont(font);
	    mp.add(name, BorderLayout.CENTER);
		
		// The listener copies each reported item into lblIP. Adding the first item to an empty
		// combo selects it and fires an event, so lblIP holds the first address before the user
		// touches the list. On a change, the deselect event comes before the select event, which
		// leaves the new choice in the label.
		final JComboBox combo = new JComboBox();
		combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				lblIP.setText( e.getItem().toString());
			}        
         });
			
		// IP 주소를 읽어서 콤보박스에 추가한다.	
		try {
			// If the local host name cannot be resolved, the stack trace is printed and the combo
			// stays empty, which leaves lblIP blank for the registry step.
			InetAddress address[] = readLocalIPs();
			for (int i=0; i<address.length; i++) 
				combo.addItem(address[i].getHostAddress());	
		} catch(Exception e) {
			e.printStackTrace();
		}	
		
		JPanel bp = new JPanel();
		bp.setLayout(new BorderLayout());
		// Struts of 90 pixels on the left, right and bottom narrow the combo and lift it off the
		// button row.
		bp.add(Box.createHorizontalStrut(90), BorderLayout.WEST);
  		bp.add(Box.createHorizontalStrut(90), BorderLayout.EAST);
   		bp.add(Box.createVerticalStrut(90),   BorderLayout.SOUTH);
		bp.add(combo, BorderLayout.CENTER);      
		mp.add(bp, BorderLayout.SOUTH);		
		    
		panel.add(mp, BorderLayout.CENTER);
	  	
	 	// panel4는 버튼들을 배치하기 위한것이다.
	  	JPanel panel4 = new JPanel();
	  	// BoxLayout을 사용해서 컨트롤의 위아래 간격을 조절한다. Y축으로 배치.
	  	panel4.setLayout(new BoxLayout(panel4, BoxLayout.Y_AXIS));
	  	// panel4에 여백을 주기위함
	  	panel4.add(Box.createVerticalStrut(5));
	  	
	  	JSeparator sep = new JSeparator();
	  	panel4.add(sep);
	  	
	 	// panel5는 panel4의 버튼들을 배치하기 위한것이다.
	  	JPanel panel5 = new JPanel();
	  	// 컨트롤을 오른쪽 아래로 배치
	  	panel5.setLayout(new FlowLayout(FlowLayout.RIGHT));
	  	JButton prev = new JButton(msgPrev);
	  	prev.setFont(font);
	  	prev.addActionListener(this);
	  	panel5.add(prev);

	  	JButton next = new JButton(msgNext);
	  	next.setFont(font);
	  	next.addActionListener(this);
	  	panel5.add(next);
	  	
		panel5.add(Box.createHorizontalStrut(10));

	  	JButton exit = new JButton(msgCancel);
	  	exit.setFont(font);
	  	exit.addActionListener(this);
	  	panel5.add(exit);
	  	
	  	// panel5를 panel4에 붙인다.
	  	panel4.add(panel5);
	  	panel.add(panel4, BorderLayout.SOUTH);
		return panel;
	} 	
	
	public JPanel createProgressPanel() {
		JPanel panel = new JPanel();
	  	panel.setLayout(new BorderLayout());
  	
	    // Add main image to panel
	    Icon icon = new ImageIcon(this.getClass().getResource("/progress.gif")); 
	    JLabel pic = new JLabel(icon);
	  	panel.add(pic, BorderLayout.WEST);

		// main to show description
	  	JPanel mp = new JPanel();
	  	mp.setLayout(new BorderLayout());
	  	mp.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
	  		  	
	  	JPanel bp = new JPanel();
	    // 안내 문구
	 	JLabel d = new JLabel("<html>가우스 4.0 서버 설치 준비가 완료 되었습니다. <br><br><br> 설치를 시작하려면 [설치] 버튼을 클릭하십시오</html>");
		d.setFont(font);			
		bp.setLayout(new BoxLayout(bp, BoxLayout.Y_AXIS));
		bp.add(Box.createVerticalStrut(20));
		bp.add(d);            
		bp.add(Box.createVerticalStrut(30));
		
		// 설치폴더 출력
		d = new JLabel("설치폴더 : ");
		d.setFont(font);
		bp.add(d);			
		// lblInstallDir and lblIP are the same label objects that install reads, so this card
		// shows exactly the values the install will use.
		bp.add(lblInstallDir);         	
		bp.add(Box.createVerticalStrut(30));
		
		// 설치 IP 출력
		d = new JLabel("IP주소 : ");
		d.setFont(font);
		bp.add(d);			
		bp.add(lblIP);         	

		mp.add(bp, BorderLayout.CENTER);
	  
	  	JPanel tp = new JPanel();
		TitledBorder tb = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "설치과정");
		
		tp.setLayout(new BorderLayout());
		tp.setBorder(tb);
		tb.setTitleFont(font);
		
   		tp.add(lblProgress, BorderLayout.CENTER);
		tp.add(btnInstall, BorderLayout.EAST);
		
		mp.add(tp, BorderLayout.SOUTH);
	    panel.add(mp, BorderLayout.CENTER);
	  	
	 	// panel4는 버튼들을 배치하기 위한것이다.
	  	JPanel panel4 = new JPanel();
	  	// BoxLayout을 사용해서 컨트롤의 위아래 간격을 조절한다. Y축으로 배치.
	  	panel4.setLayout(new BoxLayout(panel4, BoxLayout.Y_AXIS));
	  	// panel4에 여백을 주기위함
	  	panel4.add(Box.createVerticalStrut(5));
	  	
	  	JSeparator sep = new JSeparator();
	  	panel4.add(sep);
	  	
	 	// panel5는 panel4의 버튼들을 배치하기 위한것이다.
	  	JPanel panel5 = new JPanel();
	  	// 컨트롤을 오른쪽 아래로 배치
	  	panel5.setLayout(new FlowLayout(FlowLayout.RIGHT));
	  	JButton prev = new JButton(msgPrev);
	  	prev.setFont(font);
	  	prev.addActionListener(this);
	  	panel5.add(prev);

		// 설치가 끝나기 전까지는 비활성화
	  	btnFinish.setFont(font);
	  	btnFinish.addActionListener(this);
	  	// Finish starts disabled and only run enables it, after a successful install; it is the
	  	// only path that sets succeed in the wizard.
	  	btnFinish.setEnabled(false);
	  	panel5.add(btnFinish);
	  	
	  	// panel5를 panel4에 붙인다.
	  	panel4.add(panel5);
	  	panel.add(panel4, BorderLayout.SOUTH);
	  	
		// [설치]버튼에 리스너 등록
		btnInstall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				// An empty folder label blocks installation with an error. Otherwise the button is
				// disabled first, so a second click cannot start a concurrent install, and run
				// does the work on a new thread so the event thread stays free for progress
				// updates.
				if(lblInstallDir.getText().equals("")) {
					JOptionPane.showMessageDialog(Installer.this, 
						"설치 폴더가 선택되지 않았습니다.\n"+
						"설치를 계속하려면 이전 화면에서 설치폴더를 선택하십시오.", 
						"설치폴더 누락", 
						JOptionPane.ERROR_MESSAGE
					);  
				} else {	
					btnInstall.setEnabled(false);
					new Thread(Installer.this).start();					
				}
			}
		});		
		return panel;
	}
	
	/**
	 * Thread에서 호출되는 메서드로서 실제 설치를 여기서 처리한다.
	 */
	public void run() {
		// On failure the error dialog points to the log, and the Install button is re-enabled so
		// the user can retry.
		if(install(lblInstallDir.getText())) {
			// 설치가 됐다면 확인버튼을 활성화 시킨다.
			btnFinish.setEnabled(true);
		} else {
			JOptionPane.showMessageDialog(Installer.this, 
				"설치도중 오류가 발생하였습니다.\n"+ 
				" 로그파일을 확인하십시오.", 
				"설치오류", 
				JOptionPane.ERROR_MESSAGE);
			
			btnInstall.setEnabled(true);	
		}
	}
	
	/**
	 * 선택된 폴더에 설치를 시작한다.
	 *
	 * @param basePath 설치폴더
	 * @return 설치성공 여부
	 */
	public boolean install(String basePath) {
		// install and commandInstall follow the same steps; the log is opened first so that any
		// later failure can be written to it.
		PrintWriter log = null;
		Calendar cal = new GregorianCalendar();
	
		try {
			File target = new File(basePath);
			// The log goes into the target folder. If that folder does not exist, this constructor
			// throws, log stays null, and the method returns false without writing anything.
			log = new PrintWriter(new FileOutputStream(new File(target, "torrivel-install.log")));		
			log.println("가우스 서버 4.0 설치 로그");
			log.println();	
			// Calendar.MONTH is zero-based, so it indexes months directly: March gives 2 and the
			// label "3월 ".
			log.println("설치 일자 : " + cal.get(Calendar.YEAR) +"년 "+
				months[cal.get(Calendar.MONTH)]+cal.get(Calendar.DATE)+"일    " +
				cal.get(Calendar.HOUR_OF_DAY)+"시 "+cal.get(Calendar.MINUTE)+"분 "+cal.get(Calendar.SECOND)+"초");	
			log.println();
				
			// Step 1 : copy files
			String msg = "파일을 복사합니다...";
			log.println(msg);
			log.println("\t대상 폴더 : "+ basePath);
			log.println("\t설치 IP   : " + lblIP.getText());		
			setProgressMsg(msg);
			// ./install is copied over the target recursively, overwriting files with the same
			// name.
			copyDirectory(new File("./install"), target);
			log.println("파일복사를 완료하였습니다.");
			log.println();
		
			// Sleeps 500 milliseconds 
			Thread.sleep(500);	
			
			// Step 2 : generate registry file
			msg = "레지스트리를 생성합니다...";
			log.println(msg);
			setProgressMsg(msg);
			// The registry is built from the label texts, so it records exactly the folder and IP
			// shown on the progress card.
			generateRegistry(lblInstallDir.getText(), lblIP.getText());	
			log.println("레지스트리 생성을 완료하였습니다.");
			log.println();		
		
			// Sleeps 500 milliseconds 
			Thread.sleep(500);	
			
			// Step 3 : sample files
			msg = "예제 파일을 복사합니다...";
			log.println(msg);
			setProgressMsg(msg);
			// Samples land one level above the target: a target of /app/WEB-INF copies them into
			// /app.
			copyDirectory(new File("./samples"), target.getParentFile());
			log.println("예제 파일 복사 작업을 완료하였습니다.");
			log.println();		
				
			// Sleeps 500 milliseconds 
			Thread.sleep(500);	
				
			// Step 4 : update web.xml
			msg = "web.xml파일을 수정합니다....";
			log.println(msg);
			setProgressMsg(msg);
			// In this method only this call throws PropertyChangeException, so the catch below can
			// tell a web.xml failure from failures in the other steps.
			updateWebXML(target);
			log.println("web.xml파일 수정을 완료하였습니다.");
			log.println();
								
			// Sleeps 500 milliseconds 
			Thread.sleep(500);	
		
			// Step 5 : finish
			msg = "설치작업이 완료되었습니다.";
			setProgressMsg(msg);
			log.println(msg);
		} catch(Exception e) {
			// For a web.xml failure the log gets the cause, then the filter and filter-mapping XML
			// the user must add by hand. log is non-null here because updateWebXML runs only after
			// the log is open.
			if (e instanceof PropertyChangeException) {
				log.println();
				log.println("[ERROR]/WEB-INF에 있는 web.xml에 TorrivelFilter를 등록하는 과정에서 다음과 같은 원인으로 정상 처리되지 못했습니다.");
				log.println();
				e.printStackTrace(log);                         
				log.println();
				log.println("[INFO]/WEB-INF에 있는 web.xml에 다음과 같이 TorrivelFilter를 등록하세요.");
					 	
				StringBuffer code = new StringBuffer();
				code.append("\t<filter>\r\n");
				code.append("\t    <filter-name>TorrivelFilter</filter-name>\r\n");
				code.append("\t    <filter-class>com.torrivel.filter.TorrivelFilter</filter-class>\r\n");
				code.append("\t    <init-param>\r\n");
				code.append("\t        <param-name>conf-reload</param-name>\r\n");
				code.append("\t        <param-value>5000</param-value>\r\n");
				code.append("\t    </init-param>\r\n");
				code.append("\t</filter>\r\n"); 
				code.append("\t<filter-mapping>\r\n");
				code.append("\t    <filter-name>TorrivelFilter</filter-name>\r\n");
				code.append("\t    <url-pattern>/*</url-pattern>\r\n");
				code.append("\t</filter-mapping>\r\n");
				log.println(code.toString());  
				return false;
			} else if (log != null)
				e.printStackTrace(log);                 
			
			return false;
		} finally {
			if(log != null)
				log.close();        
		}
	
		// Reached only when all steps ran; the finally block has already closed the log.
		return true;
	}
		
	/**
	 * 레지스트리 정보를 만든다.
	 *
	 * @param dir 설치 폴더
	 * @param ip IP주소
	 */
	public static void generateRegistry(String dir, String ip) throws Exception {
		// The JCE provider is loaded by class name at run time, so that class must be on the
		// classpath or this throws before anything is written.
		Security.addProvider((Provider)Class.forName("cryptix.jce.provider.CryptixCrypto").newInstance());
    	Properties registry = new Properties();    
     	registry.setProperty("torrivel.install.dir", dir);
      	registry.setProperty("torrivel.install.ip", ip);		
      	// The install time is stored as milliseconds since the epoch.
      	registry.setProperty("torrivel.install.date", String.valueOf(new Date().getTime()));		
      	registry.setProperty("torrivel.install.os", System.getProperty("os.name"));		
    
      	KeyFactory keyFactory =  KeyFactory.getInstance("RSA");
      	
      	File f = new File("./config/key.crt");	
      	InputStream is = new FileInputStream(f);      	
      	if (is == null) 
      		throw new Exception("Public key(key.crt) does not exist in config directory");
      	     	      		 	
		// The whole key file is read into a buffer sized by available() and decoded as MIME
		// Base64, which skips line breaks. The decoded bytes must be an X.509 SubjectPublicKeyInfo
		// for an RSA key.
		byte[] buffer = new byte[is.available()];
		is.read(buffer);
		is.close();	
		     		
		byte[] key = java.util.Base64.getMimeDecoder().decode(new String(buffer, "8859_1"));		
      	RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(key)); 
      	
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS#1");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);	     	
        
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        registry.store(bo, "TORRIVEL Registry");
      	byte[] bytes = bo.toByteArray();	
      	
      	bo.reset();
     	
      	// PKCS#1 패딩(11바이트)을 뺀 크기로 나누어 암호화한다.
      	int bsize = cipher.getBlockSize() - 11;
     	// RSA with PKCS#1 padding encrypts at most the block size minus 11 bytes per call, so the
     	// stored properties are cut into chunks of that size and each ciphertext is appended to
     	// bo, which was reset for reuse. With a block size of 128 and 300 bytes of properties, the
     	// chunks are 117, 117 and 66 bytes, giving three ciphertexts.
     	for(int i = 0; i < bytes.length; i += bsize) 
       		bo.write(cipher.doFinal(bytes, i, bytes.length - i > bsize ? bsize : bytes.length - i));
       	     	
      	bo.flush();
		// The joined ciphertexts are MIME Base64 encoded, which wraps lines, and written as
		// ISO-8859-1 bytes to .registry in the install folder.
		String encodedData = java.util.Base64.getMimeEncoder().encodeToString(bo.toByteArray());   

      	File registry_file = new File(dir, ".registry");
      	FileOutputStream fos = new FileOutputStream(registry_file);  
		fos.write(encodedData.getBytes("8859_1"));
	    fos.close();
	}	
	
	/**
	 * WEB-INF/web.xml에서 Gauce세팅부분을 제거한다.
	 * @param doc 등록해제할 대상 Document 객체
	 * @return 등록해제가 완료된 Document 객체
	 */
	private static Document unregisterWebXML(Document doc) throws Exception {
		// Removes every filter and filter-mapping element whose filter-name text matches the
		// installer's own filter name, ignoring case, so a rerun does not add a second copy.
		String tags[] = {"filter", "filter-mapping"};
		for (int i=0; i<tags.length; i++) {
		  	NodeList elements = doc.getElementsByTagName(tags[i]);
		  				  	
			Node element = null;
		  		  	
		  	// 뒤에서부터 검사한다: 제거하면 뒤의 엘리먼트가 앞으로 당겨진다.
		  	for(int j = elements.getLength() - 1; j >= 0; j--) {
		  		// TorrivelFilter라는 엘리먼트를 루트노드와 분리한다.
		  		element = elements.item(j); 	
		  		Node parent = element.getParentNode();
			
			  	NodeList childNodes = element.getChildNodes();
			  	// TorrivelFilter인지 확인하고 맞다면 루트 노드에서 제거한다.
			    for(int k = 0 ; k < childNodes.getLength() ; k++) {
			    	// 자식 노드중 filter-name이라는 이름을 찾아서 값을 검사한다.
			    	if("filter-name".equalsIgnoreCase(childNodes.item(k).getNodeName())) {
			    		// The first child of filter-name is its text. On a match, the whitespace
			    		// text node just before the element is removed as well, so repeated
			    		// installs do not pile up blank lines.
			    		if("TorrivelFilter".equalsIgnoreCase(childNodes.item(k).getFirstChild().getNodeValue())) {
			    			Node prevNode = element.getPreviousSibling();
			    			if (prevNode.getNodeType() == Node.TEXT_NODE)
			    				parent.removeChild(element.getPreviousSibling());
			    			// element부모에게 element를 제거하라고 알려준다.
			    			parent.removeChild(element);
			    		}
			    	}	         
			    }
			}
		}	  	 
		// The same Document is changed in place and returned.
		return doc;
	} 		
	
	
	/**
	 * 설치 폴더 하부에 있는 WEB-INF폴더에 있는 web.xml파일을 수정
	 *
	 * @param dir 설치 폴더
	 */
	public static void updateWebXML(File dir) throws PropertyChangeException { 
		try {
			// 수정할 web.xml파일
			File destFile = new File(dir, "web.xml");
			// With no web.xml in the folder, the template is copied as is and the merge is
			// skipped.
			if (!destFile.exists()) {
				copyFile(new File("./config/web.xml"), destFile);
				return;
			}
			
			// 백업하기
			copyFile(destFile, new File(dir, "web.xml.backup"));
						
			// web.xml.backup is written just before this, overwriting any earlier backup.
			InputSource source = new InputSource(new FileInputStream(destFile));
		 	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		 	builderFactory.setNamespaceAware(true);
		 	// External general and parameter entities are switched off, so the parser does not
		 	// fetch them while reading web.xml.
		 	builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 	builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 	DocumentBuilder builder = builderFactory.newDocumentBuilder();
		 	Document oldDoc = builder.parse(source);
		 	
		 	Document doc = unregisterWebXML(oldDoc);
		 	
		 	// The first web-app element is taken as the root that receives the filter.
		 	Node root = doc.getElementsByTagName("web-app").item(0);
	
		  	boolean satisfiedOrder = false;
		  	// DTD순서에 따라 올바른 위치에 필터를 삽입한다.
		  	NodeList childNodes = root.getChildNodes();
		  					  	
		  	// The length is read once, before any insertion; the loop breaks right after
		  	// inserting, so the growing live list is never walked past that point.
		  	int length = childNodes.getLength();
		  	
		  	// config/web.xml에서 <filter> <filter-mapping>엘리먼트를 얻어낸다.		  					
		 	InputSource source2 = new InputSource(new FileInputStream(new File("./config/web.xml")));
		  	Document configWebXML = builderFactory.newDocumentBuilder().parse(source2);
		  	  	
		 	// A deep importNode is required because nodes owned by the template document cannot be
		 	// inserted into doc directly. Only the first filter and the first filter-mapping of
		 	// the template are used.
		 	Node elementFilterNode 		= doc.importNode(configWebXML.getElementsByTagName("filter").item(0), true);
		 	Node elementMappingNode 	= doc.importNode(configWebXML.getElementsByTagName("filter-mapping").item(0), true);      	
		  	 	  	
		  	for(int i = 0; i < length; i++) {
		  		Node childNode = childNodes.item(i);
		  		// 텍스트 노드는 무시하도록한다.
				if(childNode.getNodeType() != Node.ELEMENT_NODE)
					continue;
		  	
				// DTD 순서상 filter-mapping 다음에 오는 엘리먼트일 경우
				if(Installer.getDtdIndex(childNode.getNodeName()) > 5) {
					if (satisfiedOrder == false) {
						satisfiedOrder = true;
				  		// 엘리먼트 삽입
				    	root.insertBefore(doc.createTextNode("\n  "), childNode);
				      	root.insertBefore(elementFilterNode, childNode);
				      	root.insertBefore(doc.createTextNode("\n\n  "), childNode);
				      	root.insertBefore(elementMappingNode, childNode);
				      	root.insertBefore(doc.createTextNode("\n\n  "), childNode);
				      	break;
					}
				}    
		  	}
		  	
		  	// 넣을곳이 없다면, 루트노드에 마지막에 붙인다.
		  	if(satisfiedOrder == false) {
		    	root.appendChild(doc.createTextNode("\n  "));
		      	root.appendChild(elementFilterNode);
		      	root.appendChild(doc.createTextNode("\n\n  "));
		      	root.appendChild(elementMappingNode);
		      	root.appendChild(doc.createTextNode("\n"));
		  	}
		  	
		  	// The serialized text is turned into bytes with the OutputFormat's encoding before
		  	// web.xml is overwritten.
		  	OutputFormat format = new OutputFormat(doc);  
		  	StringWriter w = new StringWriter();
		  	
		  	XMLSerializer serializer = new XMLSerializer(w, format);  
		  	serializer.asDOMSerializer();  
		  	// Serializing the document element writes the whole tree below web-app.
		  	serializer.serialize(doc.getDocumentElement());		       
		  		    
		  	FileOutputStream fos = new FileOutputStream(destFile);
		  	fos.write(w.toString().getBytes(format.getEncoding()));
		  	fos.close();
		  	return;
		} catch(Exception e) {
			// Every failure, including a missing template or a parse error, becomes
			// PropertyChangeException, so the callers log the manual instructions.
			throw new PropertyChangeException(e);
		}
	}
	
	/**
	 * elements배열안에서 해당 엘리먼트가 있는지 검사한다.
	 *
	 * @param name 노드이름
	 * @return 해당 요소를 찾았으면 순번을 찾지 못했으면 -1을 반환한다.
	 */
	private static int getDtdIndex(String name) {
		// Exact, case-sensitive linear search. Because the parser is namespace aware, a prefixed
		// name such as j:servlet does not match and yields -1.
		for(int i = 0; i < elements.length; i++) {
			if(name.equals(elements[i])) 
				return i;
		}
		return -1;
	}	
	
   	/**
   	 * 설치상태를 보여준다.
    	 *
   	 * @param msg 설치과정의 상태메세지
   	 */
  	public void setProgressMsg(String msg) {
  		// Called from the install thread; it only replaces the label text.
  		lblProgress.setText(msg);
  	}  	   	
   	
  	/**
  	 * 파일 한개를 복사하는 메소드
  	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	    		
	    // Copies in 1024-byte chunks until read returns -1; an existing dst is truncated and
	    // overwritten.
	    byte[] buf = new byte[1024];
	    int len;
	    // 1024 bytes씩 읽어서 파일에 기록한다
	    while ((len = in.read(buf)) > 0) 
	    	out.write(buf, 0, len);
	
		in.close();
	    out.close();  
 	} 
 	
 	//---------------------------------------------------------------------------------------------------
 	//메소드 : copyDirectory
 	//
 	//기능 : src폴더를 dest폴더로 복사한다.(폴더 한개, 파일 한개를 복사할 수도 있다.)
 	//매개변수 : src - 복사할 파일 or 폴더, dest - 덮어쓸 폴더 or 파일명
 	//---------------------------------------------------------------------------------------------------	
  	public static void copyDirectory(File src, File dest) throws IOException {
		// Recurses through the tree. mkdir creates only the last level, so dest's parent must
		// already exist. A missing src is not a directory, so it goes to copyFile, which throws
		// FileNotFoundException.
		if (src.isDirectory()) {
			if (dest.exists() == false)
				dest.mkdir();
					
			String[] files = src.list();
			for (int i=0; i < files.length; i++) 
				copyDirectory(new File(src, files[i]), new File(dest, files[i]));	
		} else {
			copyFile(src, dest);
		}
	} 	
 
 	//---------------------------------------------------------------------------------------------------
 	//메소드 : readLocalIPs
 	//
 	//기능 : 내 IP주소 배열을 반환한다.
 	//---------------------------------------------------------------------------------------------------	 
  	public static InetAddress[] readLocalIPs() throws UnknownHostException {
		// Resolves the local host name back to all of its addresses; which ones appear, loopback
		// included or not, depends on the host's name resolution.
		return InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
	}			
	
	//---------------------------------------------------------------------------------------------------	
	//메소드 : main
	//
	//기능 : 메인메소드, 즉, 프로그램의 시작
	//매개변수 : 첫 번째 인자로 -gui 또는 -cmd 선택
	//---------------------------------------------------------------------------------------------------	
 	public static void main(String[] args) {
		try {
		    // 현재 동작중인 플랫폼의 이름을 읽어온다.
		    String osName = System.getProperty("os.name");
		    String choice = null;
		    // Only the first argument is read.
		    if(args != null && args.length >= 1)
		    	choice = args[0];

		    // 스위칭하여 명령행과 GUI중에 선택
		    boolean showGUI = false;
		    // On Windows the wizard runs with no argument or -gui, and any other argument selects
		    // the console. Elsewhere the console runs with no argument or -cmd, and any other
		    // argument selects the wizard. For example, Linux with no argument gets the console.
		    if(osName.startsWith("Windows")) {
		    	if(choice == null || choice.equalsIgnoreCase("-gui"))
		    		showGUI = true;
		    } else {
		    	if(choice == null || choice.equalsIgnoreCase("-cmd"))
		    		showGUI = false;
		    	else
		    		showGUI = true;
		    }
		    			
		    if(showGUI) {
		    	// OS의 LookAndFeel을 얻는다.
	    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			    Installer installer = new Installer(); 
				// show blocks because the dialog is modal, so isSuccess is read after it closes.
				installer.show();
				
				if(installer.isSuccess())
					System.out.println("가우스 4.0 서버 설치작업이 정상적으로 종료되었습니다.");
				else
					System.out.println("가우스 4.0 서버 설치작업을 완료하지 못했습니다.");
		    } else {
		    	CommandInstaller ci = new CommandInstaller();
				ci.printWelcomeLabel();
				ci.progress();
				
				if(ci.isSuccess())
					System.out.println("가우스 4.0 서버 설치작업이 정상적으로 종료되었습니다.");
				else
					System.out.println("가우스 4.0 서버 설치작업을 완료하지 못했습니다.");		    	
		    }
		    // Reached only when no exception escaped; after an exception the stack trace is
		    // printed and main just returns.
		    System.exit(0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 명령창에서 설치한다.
	 */
	static class CommandInstaller {
		
		/**
		 * Prompt i belongs to case i in processStage, so the two must keep the same order.
		 */
		private static final String STAGE[] = {
			"Web application directory > ",
			"Press ENTER to scan IP addresses.",
			"Choose IP address to insall > ",
			"Press ENTER to verify information you specifed.",
			"Are you sure to install? (y/n) > "
		};

		/** 표준입력: 모든 질문이 같은 reader로 읽어야 미리 읽힌 줄을 잃지 않는다. */
		private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	   	
		/**
		 * 설치 환영 메세지를 출력한다.
		 */
		private void printWelcomeLabel() {
			StringBuffer b = new StringBuffer();
			b.append("\n=================[ Torrivel 4.0 Installation ]======================");
			b.append("\n");
			b.append("\n Welcome to Torrivel 4.0 Setup program.");
			b.append("\n This program will install Torrivel 4.0 on your machine.");
			b.append("\n Install process consists of several steps.");
			b.append("\n If you wish to exit, just type \"exit\".");
			b.append("\n ");		
			b.append("\n If you want contact us, Call 02-555-0100, 02-555-0101");
			b.append("\n Homepage : http://www.vendor.example\n");
			b.append("\n===============================================================\n");
			System.out.println(b.toString());
		}
		
		/**
		 * 표준입력을 통해서 사용자 입력을 받는다.
		 *
		 * @param msg 안내 메세지
		 * @return 사용자가 입력한 문자열
		 */
		private String readPrompt(String msg) throws IOException {		
			// End of input throws EOFException, which ends progress and reaches main's handler
			// rather than looping on null.
			System.out.print(msg);
			String line = reader.readLine();
			if (line == null) throw new EOFException("end of input");
			return line;
		}	
		 
		/**
		 * 사용자의 입력을 처리한다.
		 *
		 * @param idx 현재 단계
		 * @param input 사용자가 입력한 값
		 * @return 0일 경우, 현재 단계를 다시 진행해야 함을 나타낸다.
		 */
		private int processStage(int idx, String input) throws Exception {
			// Returns 0 to repeat the stage and non-zero to advance; an index outside 0..4 returns
			// 0.
			int result = 0;
			switch(idx) {
			case 0 : result = verifyAppDirectory(input); break;
			case 1 : result = scanIPAddress(input); break;
			case 2 : result = chooseIPAddress(input); break;
			case 3 : result = verifyInformation(input); break;
			case 4 : result = processInstall(input); break;
			}
			
			return result;
		}
		
		private int processInstall(String input) throws Exception {
			// Only y or Y installs; any other answer returns 0 and asks again. A failed install
			// still returns 1, which ends the stages with succeed left false.
			if(!input.equalsIgnoreCase("Y"))
				return 0;
			
			// The path is the canonical form of the directory stored by stage 0.
			if (commandInstall(((File)INFO.get(0)).getCanonicalPath()))
				Installer.succeed = true;
			return 1;
		}	
		
		/**
		 * 선택된 폴더에 설치를 시작한다.
		 *
		 * @param basePath 설치폴더
		 * @return 설치성공 여부
		 */
		public boolean commandInstall(String basePath) {
			PrintWriter log = null;
			Calendar cal = new GregorianCalendar();
		
			try {
				File target = new File(basePath);
				log = new PrintWriter(new FileOutputStream(new File(target, "torrivel-install.log")));		
				log.println("가우스 서버 4.0 설치 로그");
				log.println();	
				// MONTH is zero-based, hence the +1: March prints as 3.
				log.println("설치 일자 : " + cal.get(Calendar.YEAR) +"년 "+
					(cal.get(Calendar.MONTH)+1)+"월 "+cal.get(Calendar.DATE)+"일    " +
					cal.get(Calendar.HOUR_OF_DAY)+"시 "+cal.get(Calendar.MINUTE)+"분 "+cal.get(Calendar.SECOND)+"초");	
				log.println();
					
				// Step 1 : copy files
				String msg = "파일을 복사합니다...";
				log.println(msg);
				log.println("\t대상 폴더 : "+ basePath);
				log.println("\t설치 IP   : " + INFO.get(1));		
				System.out.println(msg);
				copyDirectory(new File("./install"), target);
				log.println("파일복사를 완료하였습니다.");
				log.println();
			
				// Sleeps 500 milliseconds 
				Thread.sleep(500);	
				
				// Step 2 : generate registry file
				msg = "레지스트리를 생성합니다...";
				log.println(msg);
				System.out.println(msg);
				generateRegistry(((File)INFO.get(0)).getCanonicalPath(), (String)INFO.get(1));					
				log.println("레지스트리 생성을 완료하였습니다.");
				log.println();		
			
				// Sleeps 500 milliseconds 
				Thread.sleep(500);	
				
				// Step 3 : sample files
				msg = "예제 파일을 복사합니다...";
				log.println(msg);
				// Unlike the other steps, this one is logged but not printed to the console.
				copyDirectory(new File("./samples"), target.getParentFile());
				log.println("예제 파일 복사 작업을 완료하였습니다.");
				log.println();		
					
				// Sleeps 500 milliseconds 
				Thread.sleep(500);	
					
				// Step 4 : update web.xml
				msg = "web.xml파일을 수정합니다....";
				log.println(msg);
				System.out.println(msg);
				updateWebXML(target);
				log.println("web.xml파일 수정을 완료하였습니다.");
				log.println();
									
				// Sleeps 500 milliseconds 
				Thread.sleep(500);	
			
				// Step 5 : finish
				msg = "설치작업이 완료되었습니다.";
				System.out.println(msg);
				log.println(msg);
			} catch(Exception e) {
				if (e instanceof PropertyChangeException) {
					log.println();
					log.println("[ERROR]/WEB-INF에 있는 web.xml에 TorrivelFilter를 등록하는 과정에서 다음과 같은 원인으로 정상 처리되지 못했습니다.");
					log.println();
					e.printStackTrace(log);                         
					log.println();
					log.println("[INFO]/WEB-INF에 있는 web.xml에 다음과 같이 TorrivelFilter를 등록하세요.");
						 	
					StringBuffer code = new StringBuffer();
					code.append("\t<filter>\r\n");
					code.append("\t    <filter-name>TorrivelFilter</filter-name>\r\n");
					code.append("\t    <filter-class>com.torrivel.filter.TorrivelFilter</filter-class>\r\n");
					code.append("\t    <init-param>\r\n");
					code.append("\t        <param-name>conf-reload</param-name>\r\n");
					code.append("\t        <param-value>5000</param-value>\r\n");
					code.append("\t    </init-param>\r\n");
					code.append("\t</filter>\r\n"); 
					code.append("\t<filter-mapping>\r\n");
					code.append("\t    <filter-name>TorrivelFilter</filter-name>\r\n");
					code.append("\t    <url-pattern>/*</url-pattern>\r\n");
					code.append("\t</filter-mapping>\r\n");
					log.println(code.toString());  
					return false;
				} else if (log != null)
					e.printStackTrace(log);                                 
				return false;
			} finally {
				if(log != null)
					log.close();        
			}
		
			return true;
		}			
		
		/**
		 * 사용자가 선택한 정보를 요약해서 보여준다.
		 *
		 * @param input 사용자 입력
		 * @return 진행할 단계
		 */
		private int verifyInformation(String input) throws Exception {
			// Prints the stored values and ignores the input, so pressing ENTER always advances.
			System.out.println("\n\t***** Installation Information *****\n");
			System.out.println("\tWeb application directory: "+INFO.get(0));
			System.out.println("\tIP address to install: "+INFO.get(1));
			System.out.println("\n");
			return 1;
		}
				
		/**
		 * IP주소를 읽어서 화면에 출력한다.
		 *
		 * @param input 사용자 입력
		 * @return 진행할 단계
		 */		
		private int scanIPAddress(String input) throws Exception {
			// Addresses are numbered from 1 and stored in IP in the same order, so stage 2 maps
			// choice n to IP.get(n-1). This stage always advances, so IP is filled once per run.
			InetAddress[] address = readLocalIPs();	
			String addr = null;
			
			System.out.println("Scanned IP addresses are as follows ...");		
			for(int i = 0; i < address.length; i++) {
				addr = address[i].getHostAddress();
				System.out.println("\t"+(i+1)+") "+addr);
				IP.add(addr);
			}
			
			return 1;
		}		
		
		/**
		 * 사용자 IP 주소 선택을 확인
		 *
		 * @param idx 사용자 입력
		 * @return 진행할 단계
		 */		
		private int chooseIPAddress(String idx) throws Exception {
			if(idx.trim().equals(""))
				return 0;
			
			try {
				// Out-of-range or non-numeric input repeats the prompt. With three addresses, "2"
				// stores IP.get(1), while "4" returns 0, and so does " 2", because parseInt
				// rejects spaces.
				int i = Integer.parseInt(idx);
				if(i < 1 || i > IP.size())
					return 0;
				
				INFO.add(IP.get(i-1));
			} catch(NumberFormatException nfe) {
				return 0;
			}
			
			return 1;
		}
		
		/**
		 * 웹어플리케이션 디렉토리를 확인
		 *
		 * @param input 사용자 입력
		 * @return 진행할 단계
		 */
		private int verifyAppDirectory(String input) throws Exception {
			// The directory must exist and contain web.xml; only then is the File stored as INFO's
			// first element, which processInstall and commandInstall read with get(0).
			if(input.trim().equals(""))
				return 0;
				
			File f = new File(input);		
			if(!f.exists()) {
				System.out.println("\""+input+"\" does not exist on your machine.");
				return 0;
			}	
			
			if(!(new File(f, "web.xml")).exists()) {
				System.out.println("\"web.xml\" file does not exist on the web application directory.");
				return 0;
			}
			
			INFO.add(f);
			return 1;
		}	
		
		public boolean isSuccess() {
			return Installer.succeed;
		}
		
		/**
		 * 사용자가 "exit"라고 하지않는이상 계속해서 단계를 진행한다.
		 */
		public void progress() throws Exception {		
			// i advances only when a stage returns non-zero, so a rejected answer asks the same
			// prompt again. "exit" at any prompt asks for confirmation: y ends the JVM at once,
			// and anything else repeats the current stage without processing it.
			for(int i = 0; i < STAGE.length;) {
				String input = readPrompt("["+(i+1)+"] "+STAGE[i]); 
				// To terminate the installer, on any stage, just type "exit".
				if (input.equalsIgnoreCase("exit")) {
					input = readPrompt("Aure you sure to exit? (y/n) : ");   
				 	if (input.equalsIgnoreCase("y")) {
				 		System.out.println("\nInstaller is terminated!");
				 		System.exit(0); 	
				 	}	
					continue;
			 	} 
						
				int result = processStage(i, input);
				if(result != 0)
					i++;
			}
		}
	}
}
