/*
 * Shows the player's profile screen: the name with its ID, the level as digit images, an
 * experience bar, the login state, and buttons for the shop, sign-in and a social page.
 * onCreateView inflates the layout, styles the bar and calls setupData. setupData builds a new
 * User and fills the views from it, and onResume calls it again each time the fragment comes back.
 * rootView and user are shared state set in those calls and read later by the click handlers and
 * printLevel. Renaming works only for logged-in users and goes to the server through its own User
 * instance.
 */
package com.obrara.lyratica.account

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.game.NumberImageGenerator
import com.obrara.lyratica.shop.ShopFragment

private val ARG_PARAM1 = "param1"
private val ARG_PARAM2 = "param2"

class ProfileFragment : BaseFragment() {

    /**
     * Assigned in onCreateView. It must be set before setupData, printLevel or any click handler
     * calls findViewById on it.
     */
    lateinit var rootView: View
    /**
     * Replaced on every setupData call, so the handlers read the User built most recently.
     */
    lateinit var user : User


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        // Hands navigation to BaseFragment's swapFragment, passing the tag string alongside the
        // new ShopFragment.
        rootView.findViewById<ImageButton>(R.id.btnShop)
                .setOnClickListener {
                    swapFragment(ShopFragment(), "ShopFragment")
                }

        // The bar gets its drawable here, before setupData sets its progress value.
        val exp_style = resources.getDrawable(R.drawable.exp_progressbar)
        var progressBar_expprofile = rootView.findViewById<ProgressBar>(R.id.pbProfileExp)
        progressBar_expprofile.progressDrawable = exp_style


        setupData()

        return rootView

    }

    /**
     * Reloads everything from a fresh User. The bar progress is an integer percentage, so exp 30
     * of nextExp 120 gives 30*100/120 = 25.
     */
    private fun setupData() {
        user = User(context)

        val ivChar = rootView.findViewById<ImageView>(R.id.ivChar)
        val userId = user.userID

        // Set UID
        rootView.findViewById<TextView>(R.id.tvProfileUsername).text = "${user.username}#${user.userID}"

        // Only logged-in users get the backup reminder, filled with the username and the ID as a
        // string.
        if(user.isLogin) {
            rootView.findViewById<TextView>(R.id.tvProfileDialog).text = getString(
                    R.string.account_backup_remind,
                    user.username,
                    user.userID.toString()
            )
        }

        rootView.findViewById<TextView>(R.id.tvProfileUsername).setOnClickListener {
            promptEditNameDialog()
        }
        //get and print level
        printLevel(user.level)
        //get and print current exp
        rootView.findViewById<TextView>(R.id.tvProfileCurrentExp).text = user.exp.toString()
        //get and print required exp
        rootView.findViewById<TextView>(R.id.tvProfileNextExp).text = "/ ${user.nextExp}"
        //get and print exp get
        rootView.findViewById<ProgressBar>(R.id.pbProfileExp).progress = user.exp*100/user.nextExp


        //set login button

        rootView.findViewById<TextView>(R.id.tvLoginStatus).setOnClickListener{
            gotoSignIn()
        }

        rootView.findViewById<ImageView>(R.id.btnLogin)
                .setOnClickListener {
                    gotoSignIn()
                }

        // A guest sees a fixed not-logged-in text. A logged-in user sees the formatted email, and
        // tvInfo becomes INVISIBLE, so it keeps its layout space.
        if (!user.isLogin){
            rootView.findViewById<LinearLayout>(R.id.llNotLinked).visibility = View.VISIBLE

            rootView.findViewById<TextView>(R.id.tvLoginStatus).text = getString(R.string.account_not_login)
        } else {
            rootView.findViewById<LinearLayout>(R.id.llNotLinked).visibility = View.VISIBLE

            rootView.findViewById<TextView>(R.id.tvLoginStatus).text =
                    String.format(getString(R.string.account_email_is), user.email)

            rootView.findViewById<TextView>(R.id.tvInfo).visibility = View.INVISIBLE


        }

        rootView.findViewById<ImageButton>(R.id.btnFb).setOnClickListener {
            // Enter in fb app
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"))
            startActivity(intent)

        }

    }

    /**
     * Both the status text and the login button lead here. The int flag travels as an extra under
     * the given key.
     */
    fun gotoSignIn() {
        val intent = Intent(context, GoogleSignInActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("sing in key flag", 9002)
        intent.putExtras(bundle)
        startActivity(intent)
    }
    fun promptEditNameDialog(){
        // Guests get a message dialog and return early, so no edit field is shown.
        if(!user.isLogin){

            AlertDialog.Builder(
                    context
            ).setMessage(
                    R.string.login_before_change_uername
            ).setTitle(
                    getString(
                            R.string.change_username
                    )
            ).setNegativeButton(R.string.OK) {dialog, _ ->
                dialog.dismiss()
            }.show()
            return
        }
        val etUsername = EditText(context)

        // Set up the input
        AlertDialog.Builder(
                context
        ).setView(
                etUsername
        ).setTitle(
                getString(R.string.change_username)
        ).setPositiveButton(R.string.form_OK
        ) { _, _ ->
            val newName = etUsername.text.toString().replace("\n", "")
            // Newlines are stripped from the input first. A separate User sets the name and sends
            // it, so the shown name changes only when setupData runs again.
            User(context).setUsername(newName).updateBasicInfoToServer()
        }.setNegativeButton(R.string.next_time
        ) { dialog, _ -> dialog.dismiss() }.show()
    }

    /**
     * Rerunning setupData picks up changes made while away, such as a sign-in finished in
     * GoogleSignInActivity.
     */
    override fun onResume() {
        super.onResume()
        Log.d("ONRESUME", "PROFILE FRAG")
        if(rootView != null)
            setupData()

    }

    // printLevel(int)
    //
    // convert level number and image array to out put image
    fun printLevel(lv: Int) {
        // hide leading digits the level doesn't have
        // Each image shows one digit, e.g. level 42 hides D3 and shows 4 in D2 and 2 in D1.
        rootView.findViewById<ImageView>(R.id.profileLvD2).visibility = if (lv < 10) View.GONE else View.VISIBLE

        // Level 7 hides both D2 and D3 and shows only fontBig[7]. Levels above 999 show only their
        // last three digits: 1234 gives 2, 3 and 4.
        rootView.findViewById<ImageView>(R.id.profileLvD3).visibility = if (lv < 100) View.GONE else View.VISIBLE

        // d1
        rootView.findViewById<ImageView>(R.id.profileLvD1).setImageResource(
                NumberImageGenerator.fontBig[lv % 10]
        )
        // d2
        rootView.findViewById<ImageView>(R.id.profileLvD2).setImageResource(
                NumberImageGenerator.fontBig[(lv/10) % 10]
        )
        // d3
        rootView.findViewById<ImageView>(R.id.profileLvD3).setImageResource(
                NumberImageGenerator.fontBig[(lv/100) % 10]
        )
    }
}
