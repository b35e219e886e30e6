/*
 * Shows a long hard-coded legal text (terms of use, then privacy policy, then disclaimer) on a
 * screen with three footer buttons, and lets the user leave that screen through them. The
 * framework calls onAttach first, which stores the fragment in a static field so other code can
 * reach it through getInstance and can ask isPolicyVisible whether it is showing. onCreateView
 * then builds the view, the text and the theme colors, and onStart sets the activity title. A tap
 * on the positive or neutral button writes false under the global preference key "KPROC" and then,
 * like the negative button, goes back through the activity.
 */
package com.pelvino.triton;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvino.triton.apputils.AppPrefs;
import com.pelvino.triton.apputils.LanguageManager;
import com.pelvino.triton.theme.ThemeManager;

/**
 * Updated Policy fragment
 */
public class UpdatedPolicyFragment extends BaseFragment implements View.OnClickListener {
    
    /**
     * Fragment most recently passed to onAttach, shared by the static accessors below. It is
     * written only through setInstance, and nothing in this class sets it back to null, so
     * isPolicyVisible relies on isCurrentlyActive rather than on a null check to tell whether the
     * screen is showing.
     */
    private static UpdatedPolicyFragment instance;
    
    /**
     * Receives the assembled legal text in onCreateView. It stays null until that method has run,
     * so nothing may touch it earlier in the lifecycle.
     */
    private TextView policyText;
    
    /**
     * All three buttons are wired to this fragment's onClick in onCreateView. The view id of the
     * tapped button picks the branch taken there.
     */
    private Button positiveButton;
    private Button negativeButton;
    private Button neutralButton;
    
    /**
     * Footer container whose background is chosen from the current theme in onCreateView.
     */
    private RelativeLayout footerHolder;
    
    /**
     * Tags the fragment with the UpdatedPolicy screen type through the contentType field inherited
     * from BaseFragment. This runs before onAttach, so the type is already set when the instance
     * becomes reachable through getInstance.
     */
    public UpdatedPolicyFragment () {
        super();
        contentType = ChatHelper.ScreenType.UpdatedPolicy;
    }
    
    /**
     * Returns the most recently attached fragment, or null if no fragment of this class has been
     * attached yet in this process.
     */
    public static UpdatedPolicyFragment getInstance() {
        return instance;
    }
    
    /**
     * Reports whether the policy screen is showing. It returns false when no fragment has been
     * attached; otherwise it returns what isCurrentlyActive, inherited from BaseFragment, says for
     * the stored instance. Callers therefore need no null check of their own.
     */
    public static boolean isPolicyVisible () {
        if (instance != null) {
            return instance.isCurrentlyActive();
        } else {
            return false;
        }
    }
    
    /**
     * Private writer for the static field, called only from onAttach. The parameter shadows the
     * field, so the class-qualified name is needed on the left side of the assignment.
     */
    private static void setInstance(UpdatedPolicyFragment instance) {
        UpdatedPolicyFragment.instance = instance;
    }
    
    /**
     * Inflates the layout, looks up the text view, footer and buttons, and fills the text view
     * with the full legal text. It then applies colors from MainActivity depending on
     * ThemeManager.isDark and registers this fragment as the click listener of all three buttons.
     * The lookups must come first because the field assignments they make are used by every later
     * step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself. Passing true would attach it here and then again when the framework adds it.
        View root              = inflater.inflate(R.layout.updated_policy_fragment, container, false);
        
        RelativeLayout upfRlRoot = (RelativeLayout) root.findViewById(R.id.upfRlRoot);
        // Only this lookup is used later, to set the scroll area's background to the accent color.
        ScrollView upfSvRoot     = (ScrollView) root.findViewById(R.id.upfSvRoot);
        
        // Stored in a field rather than a local so the view stays reachable outside this method.
        policyText           = (TextView) root.findViewById(R.id.upfTvUpdatedPolicy);
        
        footerHolder = (RelativeLayout) root.findViewById(R.id.upfRlFooterHolder);
        
        positiveButton = (Button) root.findViewById(R.id.upfBtnPositive);
        negativeButton = (Button) root.findViewById(R.id.upfBtnNegative);
        neutralButton  = (Button) root.findViewById(R.id.upfBtnNeutral);
        
        // The whole text is rebuilt on every call, so each recreation of the view repeats this
        // work. Sections are separated by a blank line, made by a trailing "\n\n", and each
        // heading ends with a single "\n" so it sits directly above its paragraph. Sentences
        // inside a paragraph end with a space, so consecutive appends join into one paragraph.
        StringBuilder sb = new StringBuilder();
        
        // Terms-of-use part: a short welcome followed by headed sections, running through to the
        // miscellaneous provisions that close this block.
        sb.append("Thank you for your interest in Acme, Inc. ");
        sb.append("We welcome you to our website, as well as all related web sites, downloadable software, mobile applications, and products and services provided by us.\n\n");
        sb.append("Terms of Use\n");
        sb.append("THIS IS AN AGREEMENT BETWEEN YOU AND ACME\n");
        sb.append("Welcome to acme, Inc.! (“Web Site”) Please read the following Terms of Use carefully before using this Web Site or downloading any of our products, so that you are aware of your legal rights and obligations with respect to acme, Inc.\n\n");
        sb.append("HOW ACME MAY MODIFY THIS AGREEMENT\n");
        sb.append("acme reserves the right to change the terms, conditions, and notices under which it offers the acme Web Sites. You are responsible for regularly reviewing these terms, conditions and notices. Your continued use of the acme Web Sites after the effective date of such changes constitutes your acceptance of and agreement to such changes.\n\n");
        sb.append("PERSONAL USE ONLY\n");
        sb.append("acme application and services are made available for your personal, non-commercial use only. You may not use the acme application and services to sell a product or service, or to increase traffic to your Web Site for commercial reasons. If you want to make commercial use of the acme application and services, you must enter into an agreement with acme to do so in advance. Please contact us for more information.\n\n");
        sb.append("PRIVACY\n");
        sb.append("Registration Data and certain other information about you is subject to our Privacy Policy. For more information, see our full Privacy Policy.\n");
        sb.append("Use of acme Application:\n");
        sb.append("acme application, sometimes referred to as (the “Application”) and accompanying documentation that are made available by download from this Web Site are the copyrighted work of acme. Use of the Application is governed by the terms of the end user license agreement (“EULA”) that is referenced on this Web Site. By downloading such Application, you agree to the EULA.\n\n");
        sb.append("APPLICATION\n");
        sb.append("Your use of any application associated with the acme Web Site will be governed by the terms and conditions of the EULA accompanying such Application. ");
        sb.append("acme reserves all rights to such Application not expressly granted to you in this Agreement. ");
        sb.append("Such Application is protected by copyright and other intellectual property laws and treaties. ");
        sb.append("acme or its suppliers own the title, copyright, and other intellectual property rights in such application, and such application is licensed, not sold. ");
        sb.append("You will not disassemble, decompile, or reverse engineer or otherwise attempt to discover the source code of the Application available on the Web Site. ");
        sb.append("acme may automatically check your version of such application and may request permission to download upgrades to such application to your computer.\n\n");
        sb.append("USER ACCOUNTS, PASSWORD AND SECURITY\n");
        sb.append("acme does not warrant that the functions contained in the service provided by the Web Site will be uninterrupted or error-free, that defects will be corrected or that this service or the server that makes it available will be free of viruses or other harmful components.\n");
        sb.append("As part of the registration process, each User will select a password (“Password”) and User Name (“User Name”). ");
        sb.append("You shall provide acme with accurate, complete, and updated Account information. ");
        sb.append("Failure to do so shall constitute a breach of this Terms of Use, which may result in immediate termination of your Account.\n");
        sb.append("You are responsible for maintaining the confidentiality of the password and account, and are fully responsible for all activities that occur under your password or account. ");
        sb.append("You agree to (a) immediately notify acme of any unauthorized use of your password or account or any other breach of security, and (b) ensure that you exit from your account at the end of each session. ");
        sb.append("acme cannot and will not be liable for any loss or damage arising from your failure to comply with this section.\n");
        sb.append("You may not (i) select or use a User Name of another person with the intent to impersonate that person; ");
        sb.append("(ii) use a name subject to the rights of any other person without authorization; or ");
        sb.append("(iii) use a User Name that acme, in its sole discretion, deems inappropriate or offensive.\n");
        sb.append("Any fraudulent, abusive, or otherwise illegal activity may be grounds for termination of your Account, at acme's sole discretion, and you may be reported to appropriate law-enforcement agencies.\n\n");
        sb.append("WARRANTIES AND DISCLAIMER\n");
        sb.append("Except as expressly provided otherwise in a written agreement between you and acme, the materials in or purchased through this Web Site are provided “as is” and without warranties of any kind either express or implied. ");
        sb.append("To the fullest extent permissible pursuant to applicable law, acme disclaims all warranties, express or implied, including, but not limited to, implied warranties of merchantability or fitness for a particular purpose, or the warranty of non-infringement.\n");
        sb.append("Without limiting the foregoing, acme does not warrant that the functions contained in the service will be uninterrupted or error-free, that defects will be corrected, or that this service or the server that makes it available are free of viruses or other harmful components. ");
        sb.append("acme does not warrant or make any representations regarding the use or the results of the use of the materials in this service in terms of their correctness, accuracy, reliability, or otherwise. ");
        sb.append("You (and not acme) assume the entire cost of all necessary servicing, repair, or correction. ");
        sb.append("Applicable law may not allow the exclusion of implied warranties, so the above exclusion may not apply to you.\n");
        sb.append("Without limitation of the foregoing, you acknowledge that as a service to users of the acme application, we include links to other Web Sites on the World Wide Web portion of the internet and that acme has no control over, and makes no representations of any kind whatsoever, regarding the content or appropriateness of content on such Web Sites and you hereby irrevocably waive any claim against us with respect to such Web Sites.\n");
        sb.append("Under no circumstances, including, but not limited to, negligence, shall acme be liable for any special or consequential damages that result from the use of, or the inability to use, the materials, the Web Site, or any other Web Site, even if acme or a acme authorized representative has been advised of the possibility of such damages. ");
        sb.append("Applicable law may not allow the limitation or exclusion of liability for incidental or consequential damages, so the above limitation or exclusion may not apply to you.\n");
        sb.append("No advice or information, whether written or oral, obtained by you from acme or from or through the Web Site shall create any warranty not expressly stated in the terms of use. ");
        sb.append("In no event shall acme's total liability to you for all damages, losses, and causes of action (whether in contract, tort (including, but not limited to, negligence) or otherwise) exceed the amount paid by you, if any, for purchasing any materials or products.\n\n");
        sb.append("LIMITATION OF LIABILITY\n");
        // The uppercase paragraph is split across several appends, one per listed item. Each piece
        // ends with a space, so the items still read as one continuous paragraph.
        sb.append("YOU EXPRESSLY UNDERSTAND AND AGREE THAT ACME SHALL NOT BE LIABLE TO YOU FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL OR EXEMPLARY DAMAGES, INCLUDING BUT NOT LIMITED TO, DAMAGES FOR LOSS OF PROFITS, GOODWILL, USE, DATA OR OTHER INTANGIBLE LOSSES (EVEN IF ACME HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES), RESULTING FROM: ");
        sb.append("(i) THE USE OR THE INABILITY TO USE THE SERVICE; ");
        sb.append("(ii) THE COST OF PROCUREMENT OF SUBSTITUTE GOODS AND SERVICES RESULTING FROM ANY GOODS, DATA, INFORMATION OR SERVICES PURCHASED OR OBTAINED OR MESSAGES RECEIVED OR TRANSACTIONS ENTERED INTO THROUGH OR FROM THE SERVICE; ");
        sb.append("(iii) UNAUTHORIZED ACCESS TO OR ALTERATION OF YOUR TRANSMISSIONS OR DATA; ");
        sb.append("(iv) STATEMENTS OR CONDUCT OF ANY THIRD PARTY ON THE SERVICE; OR ");
        sb.append("(v) ANY OTHER MATTER RELATING TO THE SERVICE.\n\n");
        sb.append("EXCLUSIONS AND LIMITATIONS\n");
        sb.append("SOME JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF CERTAIN WARRANTIES OR THE LIMITATION OR EXCLUSION OF LIABILITY FOR INCIDENTAL OR CONSEQUENTIAL DAMAGES. ACCORDINGLY, SOME OF THE SECTION IMMEDIATELY ABOVE ON LIMITATIONS MAY NOT APPLY TO YOU.\n\n");
        sb.append("TERM OF USE\n");
        sb.append("The license for use of the Web Site and the Materials is effective until terminated. ");
        sb.append("You may terminate it at any time by destroying the Materials together with all copies thereof. ");
        sb.append("This license will terminate upon conditions set forth elsewhere within this Terms of Use or if you fail to comply with any term or condition of this Terms of Use. ");
        sb.append("In such event, no notice shall be required by acme to effect such termination. ");
        sb.append("Upon termination of this Terms of Use, you agree to destroy the Materials together with all backup copies, modifications, printed or written materials, and merged portions in any form, or return same to acme at your expense.\n\n");
        sb.append("THIRD PARTY WEB SITE LINKS\n");
        sb.append("acme may provide links to other Web Sites that we feel are relevant and interesting to our users (“Links”). ");
        sb.append("acme is not responsible for the content on the Links and is not responsible for the accuracy of the information and intellectual property notices therein. ");
        sb.append("Some of these Links may provide you with opportunities to purchase products (“Products”). We do not endorse any of the Products nor do we make any representations or warranties in connection with the Products.\n\n");
        sb.append("FEEDBACK\n");
        sb.append("Certain parts of the Web Site may ask for written suggestions or problem reports such as using your email client (“Feedback”). ");
        sb.append("The Feedback shall be deemed the property of acme. ");
        sb.append("acme shall exclusively own all now known or hereafter existing rights to the Feedback throughout the universe in perpetuity and shall be entitled to use the Feedback for any purpose whatsoever, commercial or otherwise, without compensation to the provider of the Feedback. ");
        sb.append("In any event, any Feedback you send to acme will not be treated as confidential and acme shall not be liable for any disclosure of the Feedback.\n\n");
        sb.append("INDEMNITY\n");
        sb.append("You agree to indemnify and hold acme, and its subsidiaries, affiliates, officers, agents, co-branders or other partners, and employees, harmless from any claim or demand, including reasonable attorneys' fees, made by any third party due to your use of the Web Site, your connection to the Web Site, your violation of the Terms of Use, or your violation of any rights of another person or entity.\n\n");
        sb.append("JURISDICTIONAL ISSUES\n");
        sb.append("This Web Site is controlled and operated by acme. ");
        sb.append("acme makes no representation that materials in the Web Site are appropriate or available for use in your location. ");
        sb.append("Those who choose to access this Web Site from any location do so on their own initiative and are responsible for compliance with local laws, if and to the extent local laws are applicable.\n\n");
        sb.append("SPECIAL ADMONITIONS FOR INTERNATIONAL USE\n");
        sb.append("Recognizing the global nature of the Internet, you agree to comply with all local rules regarding online conduct and acceptable Content. ");
        sb.append("Specifically, you agree to comply with all applicable laws regarding the transmission of technical data exported from the United States or the country in which you reside.\n\n");
        sb.append("INTELLECTUAL PROPERTIES\n");
        sb.append("The trademarks, logos and service marks (“Marks”) displayed on this Web Site are the property of acme or other third parties. ");
        sb.append("You are not permitted to use the Marks without the prior written consent of acme or such third party, which may own the Marks. ");
        sb.append("acme and the acme logo are trademarks of acme, Inc.\n\n");
        sb.append("NOTIFICATION OF COPYRIGHT INFRINGEMENT\n");
        sb.append("acme will investigate notices of copyright infringement and take appropriate actions. ");
        sb.append("If you believe that your work has been used or copied in a way that constitutes copyright infringement and such infringement is occurring on this Web Site or on Web Sites linked to from this Web Site, please notify acme.\n");
        sb.append("Pursuant to Title 17, United States Code, Section 512(c)(3), a notification of claimed infringement must be a written communication addressed to the designated agent as set forth below, and must include substantially all of the following:\n\n");
        // Bulleted requirements are written as lines starting with "- ". Each line ends in a
        // single newline, so the list stays together without blank lines between items.
        sb.append("- a physical or electronic signature of the person authorized to act on behalf of the owner of the copyright interest that is alleged to have been infringed\n");
        sb.append("- a description of the copyrighted work or works that you claim have been infringed (“infringed work”) and identification of what material in such work(s) is claimed to be infringing (“infringing work”) and which you request to be removed or access to which is to be disabled\n");
        sb.append("- a description of where the material that you claim is infringing is located on the Web Site\n");
        sb.append("- information sufficient to permit acme to contact you, such as your physical address, telephone number, and email address\n");
        sb.append("- a statement by you that you have a good faith belief that the use of the material identified in your Notice in the manner complained of is not authorized by the copyright owner, its agent, or the law\n");
        sb.append("- a statement by you that the information in your Notice is accurate and, under penalty of perjury that you are the copyright owner or authorized to act on the copyright owner's behalf.\n");
        sb.append("acme Agent for Notice of claims of copyright or other intellectual property infringement can be reached as follows:\n\n");
        // The contact lines each end with their own newline, so they show as a stacked block
        // rather than one run-on line.
        sb.append("By mail:\n");
        sb.append("Copyright Agent\n");
        sb.append("c/o acme, Inc.\n");
        sb.append("100 Example Road, Suite 1\n");
        sb.append("Anytown, TX 00000\n");
        sb.append("USA\n\n");
        sb.append("By email: copyright@acme.example\n\n");
        sb.append("MISCELLANEOUS PROVISIONS\n");
        sb.append("These Terms of Service will be governed by and construed in accordance with the laws of the State of Texas, without giving effect to its conflict of laws provisions or your actual state or country of residence. ");
        sb.append("If for any reason a court of competent jurisdiction finds any provision or portion of the Terms of Service to be unenforceable, the remainder of the Terms of Service will continue in full force and effect.\n");
        sb.append("These Terms of Service constitute the entire agreement between the parties with respect to the subject matter hereof and supersedes and replaces all prior or contemporaneous understandings or agreements, written or oral, regarding such subject matter. ");
        sb.append("Any waiver of any provision of the Terms of Service will be effective only if in writing and signed by acme.\n");
        sb.append("If you have any questions or concerns about this Terms of Use or any issues raised in this Terms of Use or on the Web Site, please contacts us at: info@acme.example\n\n");
        
        // The privacy-policy part begins right after the terms. The blank line before it comes
        // from the "\n\n" at the end of the previous append.
        sb.append("Privacy Policy\n");
        sb.append("At acme, we strive to develop innovative services to better serve our users. ");
        sb.append("We recognize that privacy is an important issue, so we design and operate our services with the protection of your privacy in mind. ");
        sb.append("This Privacy Policy outlines the types of personal information we gather when you use acme's application, as well as some of the steps we take to safeguard it.\n\n");
        sb.append("SERVICE EXPLANATION\n");
        sb.append("acme, Inc. provides the acme application (“Application”) and manages operations of the acme services (“Services”). ");
        sb.append("acme Application is provided to all users for free but services require registration in order to function. ");
        sb.append("Through these services, you can register to become a user of the acme Services and communicate with other acme users through Instant Messaging, voice communication, and/or other forms of communication. ");
        sb.append("You can allow or reject requests from other users who wish to add you to their contacts list. ");
        sb.append("If you allow them to be your contact, those users will be able to see your online status. ");
        sb.append("From time to time, new services may be added which improve, modify or extend the functionality of the acme Services.\n\n");
        sb.append("INSTALLATION OF APPLICATION\n");
        sb.append("acme Application is installed on computers with an installer downloaded from www.acme.example. ");
        sb.append("By clicking the download button on the acme Web Site, User agrees to the acme End User License Agreement (“EULA”). ");
        sb.append("acme is not responsible if the User downloads the application without reading the Disclaimer, Privacy Policy, Terms of Use and EULA. ");
        sb.append("You can uninstall the acme Application from the standard Windows Control Panel at any time.\n\n");
        sb.append("UPDATES TO APPLICATION\n");
        sb.append("acme Application will determine that there is a newer version available, which has improved or new functionality and/or bug fixes. ");
        sb.append("You will be asked for your permission before an update is performed. ");
        sb.append("In certain cases, you may be requested to download the newer version before proceeding further. ");
        sb.append("This is to ensure that certain functionality or any critical bug fixes has to be part of the Application before you can start to use the Application.\n\n");
        sb.append("INFORMATION THAT WE COLLECT\n");
        sb.append("acme services require you to register for an account. ");
        sb.append("acme asks you for some personal information in order to create an account (typically your name, email address, a password for your account, date of birth (for age verification purpose) and optional gender information) and we will use this information to provide the service.\n");
        sb.append("acme's web site may requests you to provide feedback which will utilize your default email application to send us your feedback.\n\n");
        sb.append("INFORMATION SECURITY\n");
        sb.append("We take appropriate security measures to protect against unauthorized access to or unauthorized alteration, disclosure or destruction of data.\n");
        sb.append("We restrict access to your personally identifying information to employees who need to know that information in order to operate, develop or improve our services.\n\n");
        sb.append("UPDATING YOUR INFORMATION\n");
        sb.append("We provide mechanisms for updating and correcting your personal information.\n\n");
        sb.append("COMMUNICATION CONTENTS\n");
        sb.append("acme does not collect any communication contents such as calls or Instant Messages (IM) unless requested by law enforcement agencies. You have an option to store / delete IM, call contents in your local disk. Temporary / Cache files are used for proper functioning of the Application. You should notify all relevant parties when storing such communication content.\n\n");
        sb.append("DATA PROTECTION\n");
        sb.append("acme is committed to protecting the security of your personal information. ");
        sb.append("acme uses secure technology to protect any information you provide to us. ");
        sb.append("Your computer resources can not be accessed by any third party through acme Application.\n\n");
        sb.append("CHILDREN\n");
        sb.append("acme application or services are not directed to children. ");
        sb.append("We will never knowingly collect information from users under the age of 13.\n\n");
        sb.append("INFORMATION USE\n");
        sb.append("ACME DOES NOT SELL, RENT, LOAN, TRADE, LEASE OR OTHERWISE TRANSFER ANY PERSONAL INFORMATION COLLECTED THROUGH ACME APPLICATION OR SERVICE TO ANY THIRD PARTY OUTSIDE THE ACME NETWORK. ");
        sb.append("ACME MAY, HOWEVER, ENGAGE A THIRD PARTY IN ORDER TO CARRY OUT ACME'S COMMUNICATION AND/OR MARKETING, STRICTLY ON ACME'S BEHALF AND UNDER ACME'S RESPONSIBILITY. ");
        sb.append("ACME WILL TREAT ANY INFORMATION YOU PROVIDE TO ACME AS CONFIDENTIAL INFORMATION AND WILL NOT DISCLOSE IT TO ANY THIRD PARTY OUTSIDE THE ACME NETWORK.\n\n");
        sb.append("CHANGE OF CONTROL\n");
        sb.append("In the event that acme is ever sold, acquired, merged, liquidated, reorganized, or otherwise transferred, acme reserves the right to transfer its user databases together with any personally identifiable information contained therein, to a third-party acquiring acme's assets. ");
        sb.append("In the event acme does so, it will place a prominent notice of change of control on the homepage of its corporate website, with links to information as to how you can change your privacy preferences.\n\n");
        sb.append("CHANGES TO THIS PRIVACY POLICY\n");
        sb.append("Please note this Privacy Policy will change from time to time. We expect most such changes to be minor, but there may be changes that are more significant. We will post those changes on this page. If you have any additional questions, please feel free to contact us any time at privacymatters@acme.example\n\n");
        sb.append("RISKS AND DISCLAIMERS\n");
        sb.append("Please be careful and responsible whenever you're online. ");
        sb.append("While we strive to protect your personal Information, acme cannot ensure or warrant the security of any Information you transmit to us except for information specifically covered by acme's End User License Agreement or Privacy Policy. ");
        sb.append("The use of acme Application and Services is done at your own risk.\n\n");
        // The disclaimer part is the last of the three. After its heading, its paragraphs are
        // separated only by blank lines and have no headings of their own.
        sb.append("Disclaimer\n");
        sb.append("Acme Inc, referred to as \"acme\" at its sole discretion, may choose to change the terms, conditions and operation of this Web site at anytime. By using this service the user waives any rights or claims it may have against acme.\n\n");
        sb.append("The content available through the Site is the sole property of acme or its licensors and is protected by copyright, trademark and other intellectual property laws. ");
        sb.append("Except as otherwise explicitly agreed in writing, acme-owned content received through the Site may be downloaded, displayed, reformatted and printed for your personal, non-commercial use only. ");
        sb.append("You agree not to reproduce, retransmit, distribute, disseminate, sell, publish, broadcast or circulate the content received through the Site to anyone, including but not limited to others in the same company or organization without acme's express prior written consent.\n\n");
        sb.append("WITHOUT LIMITING THE FOREGOING, ACME SHALL NOT BE LIABLE TO YOU OR YOUR BUSINESS FOR ANY INCIDENTAL, CONSEQUENTIAL, SPECIAL, OR PUNITIVE DAMAGES OR LOST OR IMPUTED PROFITS OR ROYALTIES ARISING OUT OF THIS AGREEMENT OR ANY GOODS OR SERVICES PROVIDED, WHETHER FOR BREACH OF WARRANTY OR ANY OBLIGATION ARISING THEREFROM OR OTHERWISE, ");
        sb.append("WHETHER LIABILITY IS ASSERTED IN CONTRACT OR TORT (INCLUDING NEGLIGENCE AND STRICT PRODUCT LIABILITY) AND ");
        sb.append("IRRESPECTIVE OF WHETHER YOU HAVE BEEN ADVISED OF THE POSSIBILITY OF ANY SUCH LOSS OR DAMAGE. ");
        sb.append("EACH PARTY HEREBY WAIVES ANY CLAIMS THAT THESE EXCLUSIONS DEPRIVE SUCH PARTY OF AN ADEQUATE REMEDY.\n\n");
        sb.append("YOU ACKNOWLEDGE THAT THIRD PARTY PRODUCT AND SERVICE PROVIDERS ADVERTISE THEIR PRODUCTS AND SERVICES ON THE ACME WEB SITE. ");
        sb.append("ACME FORMS PARTNERSHIPS OR ALLIANCES WITH SOME OF THESE VENDORS FROM TIME TO TIME IN ORDER TO FACILITATE THE PROVISION OF THESE PRODUCTS AND SERVICES TO YOU. ");
        sb.append("HOWEVER, YOU ACKNOWLEDGE AND AGREE THAT AT NO TIME IS ACME MAKING ANY REPRESENTATION OR WARRANTY REGARDING ANY THIRD PARTY'S PRODUCTS OR SERVICES, NOR WILL ACME BE LIABLE TO YOU OR ANY THIRD PARTY FOR ANY CLAIMS ARISING FROM OR IN ");
        sb.append("CONNECTION WITH SUCH THIRD PARTY PRODUCTS AND SERVICES. ");
        sb.append("YOU HEREBY DISCLAIM AND WAIVE ANY RIGHTS AND CLAIMS YOU MAY HAVE AGAINST ACME WITH RESPECT TO THIRD PARTY PRODUCTS AND SERVICES, TO THE MAXIMUM EXTENT PERMITTED BY LAW.\n\n");
        sb.append("ACME DOES NOT SELL, RENT, LOAN, TRADE, LEASE OR OTHERWISE TRANSFER ANY PERSONAL INFORMATION COLLECTED THROUGH ACME APPLICATION OR SERVICE TO ANY THIRD PARTY OUTSIDE THE ACME NETWORK. ");
        sb.append("ACME MAY, HOWEVER, ENGAGE A THIRD PARTY IN ORDER TO CARRY OUT ACME'S COMMUNICATION AND/OR MARKETING, STRICTLY ON ACME'S BEHALF AND UNDER ACME'S RESPONSIBILITY. ");
        sb.append("ACME WILL TREAT ANY INFORMATION YOU PROVIDE TO ACME AS CONFIDENTIAL INFORMATION AND WILL NOT DISCLOSE IT TO ANY THIRD PARTY OUTSIDE THE ACME NETWORK.\n\n");
        sb.append("Product names, logos, brands, and other trademarks featured or referred to within this website are the property of their respective trademark holders. ");
        sb.append("These trademark holders are not affiliated with Acme, Inc, our products or our website. ");
        // The final append has no trailing newline, so the text ends right after its last
        // sentence.
        sb.append("They do not sponsor or endorse Acme's product offering or our UCC solutions.");
        
        // The text is set as plain English and is not passed through LanguageManager, unlike the
        // title in onStart. Its color comes from MainActivity's display-name color.
        policyText.setText(sb.toString());
        policyText.setTextColor(MainActivity.getDisplayNameColor());
        
        // A dark theme gives the footer MainActivity's secondary color; any other theme uses the
        // primary theme color.
        if (ThemeManager.isDark()) {
            footerHolder.setBackgroundColor(MainActivity.getSecondaryColor());
        } else {
            footerHolder.setBackgroundColor(MainActivity.getThemeColorPrimary());
        }
        
        // The scroll area always takes the accent color, whatever the theme.
        upfSvRoot.setBackgroundColor(MainActivity.getThemeColorAccent());

        // Listeners are registered last, after every lookup and color step, so a tap cannot reach
        // onClick before the view is fully set up. All three route to the same onClick below.
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        
        // The inflated root is returned unattached, as the inflate call above requires.
        return root;
    }
    
    /**
     * Sets the activity title each time the fragment is started, so the title is applied again
     * whenever the screen comes back into view. The title text is obtained from
     * LanguageManager.getLocalized with "Privacy policy" as its text argument.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The activity is reached through MainActivity's static getInstance, not through the
        // fragment's own getActivity.
        MainActivity activity = MainActivity.getInstance();
        String title = LanguageManager.getLocalized("", "Privacy policy");
        activity.applyTitleAndHide(false, title, "");
    }

    public boolean isPolicyAccepted() {
        return false;
    }
    
    /**
     * Handles all three footer buttons through one switch on the view id. Taps on any other view
     * do nothing.
     */
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.upfBtnPositive:
        // There is no break after the preference write. The positive and neutral cases fall
        // through into the negative case, so all three buttons end by calling onBackPressed, and
        // only positive and neutral change the stored flag first.
        case R.id.upfBtnNeutral:
            // Writes false as a global boolean under the key "KPROC". Both the positive and
            // neutral buttons write the same value.
            AppPrefs.putGlobalBoolean("KPROC", false);
        case R.id.upfBtnNegative:
            // The screen is left through the activity's back handling rather than by removing this
            // fragment directly.
            MainActivity.getInstance().onBackPressed();
            break;
        }
    }
    
    /**
     * Registers this fragment as the static instance before the superclass attach runs.
     * getInstance and isPolicyVisible therefore see it from the start of attachment, ahead of
     * onCreateView and onStart. A fragment attached later replaces an earlier one in the static
     * field.
     */
    @Override
    public void onAttach(Context context) {
        setInstance(this);
        super.onAttach(context);
    }
}
